"""Stand-in for the company's .NET SOAP 1.1 import web service (the real one
can't be had here), so the app's import can be run and tested locally.

What it does:
  - at start, builds a fresh SQLite database <name>.db from every DIR/<name>.sql
    in a temporary work folder (removed at exit);
  - answers SOAP 1.1 POSTs (any path) for the methods the app calls: ServiceTest,
    GestRendas_SQLToDevice, CheckFile_New, GetFileSize, GetFileChuk, KillFile,
    CRY_getPars, GestRendas_GetPassword and GestRendas_ChangePin;
  - "exports" a database by copying its built .db file to <work>/export and
    serves it back in Base64 chunks.

What it does not do: no SQL Server, no real export job, no authentication or
validation of i_pp / credentials (srv, uid, pwd are ignored), no decryption of
parameters. Listens on 127.0.0.1 only.

Usage: python3 -u stubs/importservice/server.py --port N --data DIR   (N=0: any free port)
"""
import argparse
import atexit
import base64
import glob
import os
import shutil
import signal
import sqlite3
import sys
import tempfile
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from xml.sax.saxutils import escape

SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/"
WORK = None       # temporary work folder
EXPORT = None     # WORK/export
DATABASES = {}    # database name -> path of the built .db file
CRY_PARS = []     # non-empty lines of DIR/cry_pars.txt


def local(tag):
    return tag.rsplit("}", 1)[-1]


def setup(data_dir):
    global WORK, EXPORT
    WORK = tempfile.mkdtemp(prefix="importservice-")
    atexit.register(shutil.rmtree, WORK, True)
    EXPORT = os.path.join(WORK, "export")
    os.mkdir(EXPORT)
    for sql_path in sorted(glob.glob(os.path.join(data_dir, "*.sql"))):
        name = os.path.splitext(os.path.basename(sql_path))[0]
        db_path = os.path.join(WORK, name + ".db")
        with open(sql_path, encoding="utf-8") as f:
            script = f.read()
        con = sqlite3.connect(db_path)
        try:
            con.executescript(script)
            con.commit()
        finally:
            con.close()
        DATABASES[name] = db_path
    pars_path = os.path.join(data_dir, "cry_pars.txt")
    if os.path.exists(pars_path):
        with open(pars_path, encoding="utf-8") as f:
            CRY_PARS.extend(line.strip() for line in f if line.strip())


# --- helpers -------------------------------------------------------------

def not_found(fn):
    return "exp_Ficheiro não encontrado: " + fn


def export_path(fn):
    """Path of fn in the export folder, or None if the name is not allowed."""
    if "/" in fn or "\\" in fn or ".." in fn:
        return None
    return os.path.join(EXPORT, fn)


def bad_name(fn):
    return "exp_Nome de ficheiro inválido: " + fn


def existing_export(fn):
    """(path, None) for an export file that is there, else (None, the exp_ reply)."""
    path = export_path(fn)
    if path is None:
        return None, bad_name(fn)
    if not os.path.isfile(path):
        return None, not_found(fn)
    return path, None


def no_db(db):
    return "exp_A base de dados " + db + " não existe no servidor."


def no_user(user):
    return "exp_Utilizador " + user + " não encontrado."


# --- methods -------------------------------------------------------------

def service_test(p):
    return "OK"


def sql_to_device(p):
    db = p.get("db", "")
    if db not in DATABASES:
        return no_db(db)
    shutil.copyfile(DATABASES[db], os.path.join(EXPORT, db + ".db"))
    return db + ".db"


def check_file_new(p):
    fn = p.get("fn", "")
    path, error = existing_export(fn)
    if error:
        return error
    return "%s|%d" % (fn, os.path.getsize(path))


def get_file_size(p):
    fn = p.get("db_filename", "")
    path, error = existing_export(fn)
    if error:
        return error
    return str(os.path.getsize(path))


def get_file_chunk(p):
    fn = p.get("db_filename", "")
    path, error = existing_export(fn)
    if error:
        return error
    try:
        offset = int(p.get("offset", ""))
        size = int(p.get("size", ""))
    except ValueError:
        return "exp_Parâmetros offset/size inválidos."
    if offset < 0 or size < 0:
        return "exp_Parâmetros offset/size inválidos."
    with open(path, "rb") as f:
        f.seek(offset)
        data = f.read(size)
    return base64.b64encode(data).decode("ascii")


def kill_file(p):
    fn = p.get("db_filename", "")
    path, error = existing_export(fn)
    if error:
        return error
    os.remove(path)
    return "OK"


def cry_get_pars(p):
    if not p.get("p1") or not p.get("p2"):
        return "exp_Parâmetros inválidos."
    return "<@>".join(CRY_PARS)


def get_password(p):
    db, user = p.get("db", ""), p.get("seluser", "")
    if db not in DATABASES:
        return no_db(db)
    con = sqlite3.connect(DATABASES[db])
    try:
        row = con.execute("SELECT Password FROM UserManagement WHERE LoginName=?", (user,)).fetchone()
    finally:
        con.close()
    if row is None:
        return no_user(user)
    return row[0] or ""


def change_pin(p):
    user, pin = p.get("seluser", ""), p.get("selpin", "")
    changed = 0
    for db_path in DATABASES.values():
        con = sqlite3.connect(db_path)
        try:
            changed += con.execute("UPDATE UserManagement SET Pin=? WHERE LoginName=?", (pin, user)).rowcount
            con.commit()
        finally:
            con.close()
    return "OK" if changed else no_user(user)


METHODS = {
    "ServiceTest": service_test,
    "GestRendas_SQLToDevice": sql_to_device,
    "CheckFile_New": check_file_new,
    "GetFileSize": get_file_size,
    "GetFileChuk": get_file_chunk,
    "KillFile": kill_file,
    "CRY_getPars": cry_get_pars,
    "GestRendas_GetPassword": get_password,
    "GestRendas_ChangePin": change_pin,
}


# --- HTTP / SOAP ---------------------------------------------------------

class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length)
        try:
            envelope = ET.fromstring(body)
        except ET.ParseError as e:
            return self.fault("XML inválido: %s" % e)
        soap_body = next((el for el in envelope if local(el.tag) == "Body"), None)
        if local(envelope.tag) != "Envelope" or soap_body is None or len(soap_body) == 0:
            return self.fault("Envelope SOAP inválido.")
        call = soap_body[0]
        method = local(call.tag)
        if method not in METHODS:
            return self.fault("Método desconhecido: " + method)
        params = {local(child.tag): child.text or "" for child in call}
        result = METHODS[method](params)
        self.reply(200, '<s:Body><%sResponse xmlns="http://tempuri.org/"><%sResult>%s</%sResult>'
                        '</%sResponse></s:Body>' % (method, method, escape(result), method, method))

    def fault(self, message):
        self.reply(500, "<s:Body><s:Fault><faultcode>s:Client</faultcode><faultstring>%s</faultstring>"
                        "</s:Fault></s:Body>" % escape(message))

    def reply(self, status, inner):
        data = ('<?xml version="1.0" encoding="utf-8"?><s:Envelope xmlns:s="%s">%s</s:Envelope>'
                % (SOAP_NS, inner)).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "text/xml; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, fmt, *args):
        sys.stderr.write("importservice: %s\n" % (fmt % args))


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the .NET SOAP import service.")
    ap.add_argument("--port", type=int, default=0)
    ap.add_argument("--data", required=True)
    args = ap.parse_args()
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))  # so atexit cleanup also runs on kill
    setup(args.data)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("PORT %d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
