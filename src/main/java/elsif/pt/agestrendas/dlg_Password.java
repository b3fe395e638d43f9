/*
 * Shows a dialog that authenticates the selected user, either with a four-digit pin typed on an
 * on-screen keypad or with a password, and lets that user set or remove the pin. InitDialog wires
 * the keypad and buttons, then starts InitialLoadTask. That task probes the web service, and loads
 * and decrypts the stored pin from the local company database. A typed pin is compared in memory
 * against mPin. A password goes through checkPassword, which checks it against the local database
 * or, when a new pin is being set, against the password returned by the SOAP service. Cancel, a
 * matching pin, a verified password and each finished setPin task all report through
 * OnDialogResultListener before dismissing.
 */
package elsif.pt.agestrendas;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.net.ConnectException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * State is shared between the dialog and its three AsyncTask inner classes. mPin is filled by
 * InitialLoadTask and read by setPin(String). mForSetPin switches both how keypad input is handled
 * and which password source checkPassword uses.
 */
public class dlg_Password extends Dialog {
	/**
	 * May stay null; every notification checks it before calling onDialogDismiss.
	 */
	private OnDialogResultListener mResultListener;
	private ViewFlipper vFlip;
	private ImageButton butFlip, butOk, butCancelar;
	private Button butSetPin, butRemovePin;
	private RelativeLayout relAguarde;
	/**
	 * mPin holds the decrypted stored pin, or "" when there is none. mUtilSelectLogin is the
	 * LoginName key used in every query and service request. mUtilSelect is only passed on to the
	 * nested set-pin dialog.
	 */
	private String mPin = "", mUtilSelect = "", mUtilSelectLogin = "";
	/**
	 * When true, four typed digits start a pin change instead of a comparison, and checkPassword
	 * asks the web service. butSetPin sets it, and checkPassword.onPostExecute clears it.
	 */
	private boolean mForSetPin = false;
	private dlg_Password thisInstance = this;
	private Context mctx;
	private EditText txtPin, txtPassword;

	/**
	 * ok is true for a matched pin, a verified password or a saved new pin. pin is non-empty only
	 * when a setPin task reports.
	 */
	public interface OnDialogResultListener {
		public void onDialogDismiss(boolean ok, String pin);
	}

	/**
	 * Themed variant, used by checkPassword to open the nested set-pin dialog with
	 * R.style.DialogStyle.
	 */
	public dlg_Password(Context context, int theme, String UtilSelect, String UtilSelectLogin, boolean forSetPin) {
		super(context, theme);
		thisInstance.mctx = context;
		thisInstance.mUtilSelect = UtilSelect;
		thisInstance.mUtilSelectLogin = UtilSelectLogin;
		thisInstance.mForSetPin = forSetPin;
		InitDialog();
	}

	public dlg_Password(Context context, String UtilSelect, String UtilSelectLogin, boolean forSetPin) {
		super(context);
		thisInstance.mctx = context;
		thisInstance.mUtilSelect = UtilSelect;
		thisInstance.mUtilSelectLogin = UtilSelectLogin;
		thisInstance.mForSetPin = forSetPin;
		InitDialog();
	}

	public void setOnDialogResultListener(OnDialogResultListener resultListener) {
		mResultListener = resultListener;
	}

	/**
	 * Must run after the constructor has assigned the fields, because it reads mForSetPin and
	 * mUtilSelectLogin. requestWindowFeature has to come before setContentView, as Android rejects
	 * feature requests once content is set.
	 */
	private void InitDialog() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		View v = View.inflate(mctx, R.layout.dlg_password, null);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		setContentView(v, lp);
		vFlip = this.findViewById(R.id.vFlip);
		butFlip = this.findViewById(R.id.butFlip);
		butSetPin = this.findViewById(R.id.butSetPin);
		butRemovePin = this.findViewById(R.id.butRemovePin);
		butOk = this.findViewById(R.id.butOk);
		// OK and Cancel are enabled again only in InitialLoadTask.onPostExecute, so neither can
		// act before the stored pin has been loaded.
		butOk.setEnabled(false);
		butCancelar = this.findViewById(R.id.butCancelar);
		butCancelar.setEnabled(false);
		TextView tvUserName = this.findViewById(R.id.tvUserName);
		if (mForSetPin)
			tvUserName.setText("Introduza o novo Pin");
		else
			tvUserName.setText("Autenticação" + "\n" + mUtilSelectLogin);

		Button but0 = this.findViewById(R.id.but0);
		Button but1 = this.findViewById(R.id.but1);
		Button but2 = this.findViewById(R.id.but2);
		Button but3 = this.findViewById(R.id.but3);
		Button but4 = this.findViewById(R.id.but4);
		Button but5 = this.findViewById(R.id.but5);
		Button but6 = this.findViewById(R.id.but6);
		Button but7 = this.findViewById(R.id.but7);
		Button but8 = this.findViewById(R.id.but8);
		Button but9 = this.findViewById(R.id.but9);
		Button butClr = this.findViewById(R.id.butClr);
		txtPin = this.findViewById(R.id.txtPin);
		txtPassword = this.findViewById(R.id.txtPassword);

		// Clears the whole entry; there is no single-digit delete.
		butClr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				txtPin.setText("");
			}
		});

		but0.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setPin("0");
			}
		});

		but1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setPin("1");
			}
		});

		but2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setPin("2");
			}
		});

		but3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setPin("3");
			}
		});

		but4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setPin("4");
			}
		});

		but5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setPin("5");
			}
		});

		but6.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setPin("6");
			}
		});

		but7.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setPin("7");
			}
		});

		but8.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setPin("8");
			}
		});

		but9.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setPin("9");
			}
		});

		// Toggles the flipper between children 0 and 1, and sets the icon to match the child now
		// shown.
		butFlip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (vFlip.getDisplayedChild() == 0) {
					vFlip.showNext();
					butFlip.setImageDrawable(mctx.getResources()
							.getDrawable(R.drawable.appbar_interface_textbox_48));
				} else {
					vFlip.showPrevious();
					butFlip.setImageDrawable(mctx.getResources()
							.getDrawable(R.drawable.appbar_interface_password_48));
				}
			}
		});

		// noDismiss false: a verified password closes the dialog and reports success.
		butOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new checkPassword(false, false).execute();
			}
		});

		// Reports failure with an empty pin before closing.
		butCancelar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (thisInstance.mResultListener != null)
					thisInstance.mResultListener.onDialogDismiss(false, "");
				dismiss();
			}
		});

		// Setting mForSetPin first makes checkPassword verify the password through the web
		// service. noDismiss true keeps this dialog open, so a nested dialog can collect the new
		// pin.
		butSetPin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mForSetPin = true;
				new checkPassword(true, false).execute();
			}
		});
		// Stays disabled unless InitialLoadTask finds the service reachable; the same applies to
		// butRemovePin.
		butSetPin.setEnabled(false);

		butRemovePin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// mForSetPin is not set here, so the password is checked against the local
				// database. On success, setPin(true) stores the "EMPTY" marker.
				new checkPassword(true, true).execute();
			}
		});
		butRemovePin.setEnabled(false);

		relAguarde = this.findViewById(R.id.relAguarde);

		// Locks the flipper on child 1, so the keypad stays in view while a new pin is entered.
		if (mForSetPin) {
			butFlip.setEnabled(false);
			if (vFlip.getDisplayedChild() != 1)
				vFlip.setDisplayedChild(1);
		}

		// Started last because its onPostExecute uses views that are looked up above.
		new InitialLoadTask(mctx).execute();

	}

	/**
	 * Appends one digit and acts only when the entry reaches exactly four. For example, digits 1,
	 * 2, 3, 4 give "1234"; if mPin is "1234" the dialog closes with success, otherwise an alert is
	 * shown and the entry is cleared.
	 */
	private void setPin(String dstring) {
		String currentPin = txtPin.getText().toString() + dstring;
		txtPin.setText(currentPin);
		// Keeps the cursor after the last digit.
		txtPin.setSelection(currentPin.length(), currentPin.length());
		if (currentPin.length() == 4) {
			if (!mForSetPin) {
				if (txtPin.getText().toString().equals(mPin)) {
					if (thisInstance.mResultListener != null)
						thisInstance.mResultListener.onDialogDismiss(true, "");
					dismiss();
				} else {
					new Alert(mctx).ShowInfoAlert("Validação do Pin",
							"O Pin não foi validado!\nTente novamente por favor.", "Ok")
							.show();
					txtPin.setText("");
				}
			} else {
				// Criar novo pin
				if (txtPin.getText().length() == 4) {
					// This is the inner AsyncTask that shares the method's name; it encrypts the
					// four digits and sends them to the service.
					new setPin(false).execute();
				} else
					Toast.makeText(mctx, "O pin tem que ter quatro caracteres!", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * noDismiss chooses between closing on success and going on to change the pin; removePin then
	 * chooses removal over setting a new pin.
	 */
	private class checkPassword extends AsyncTask<Void, Void, Boolean> {
		private String mLastErrorMsg = "";
		private String pwdCheck = "";
		private boolean noDismiss = false, removePin = false;

		public checkPassword(boolean noDismiss, boolean removepin) {
			this.noDismiss = noDismiss;
			this.removePin = removepin;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The password is read on the UI thread, because views must not be touched from
			// doInBackground.
			pwdCheck = txtPassword.getText().toString();
			relAguarde.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean ret = false;
			// The branch is taken on mForSetPin's value when the task runs, not when it was
			// created.
			if (!mForSetPin) {
				// Valida a password através consulta LOCALDB
				DB_Empresa dbEmpresaLocal = new DB_Empresa(mctx,
						MainMod.DB_EmpresaName);
				Cursor fql = null;
				try {
					dbEmpresaLocal.open();
					fql = dbEmpresaLocal
							.Database()
							.rawQuery(
									"Select Password from UserManagement Where LoginName=?",
									new String[] { mUtilSelectLogin });
					// With no row for the login, ret stays false and mLastErrorMsg stays empty,
					// which leads to the plain "not validated" alert.
					if (fql.moveToNext()) {
						String sPwd = fql
								.getString(fql.getColumnIndex("Password"));
						CEncripta mCript = new CEncripta(mctx);
						sPwd = mCript.Desencripta(sPwd);
						if (sPwd.equals(pwdCheck)) {
							ret = true;
						} else {
							ret = false;
						}
					}

				} catch (Exception ex) {
					ex.printStackTrace();
					// A non-empty message makes onPostExecute show the failure alert with that
					// text instead of the wrong-password alert.
					mLastErrorMsg = ex.toString();
				} finally {
					if (fql != null)
						fql.close();
					if (dbEmpresaLocal.Database().isOpen())
						dbEmpresaLocal.Database().close();
				}
			} else {
				// Valida a password através do WS
				String NAMESPACE = "http://tempuri.org/";
				// The SOAP action is namespace + "IAndroidImport/" + method name, the form a .NET
				// service expects (envelope.dotNet below).
				String METHOD_NAME = "GestRendas_GetPassword", SOAP_ACTION = NAMESPACE
						+ "IAndroidImport/" + METHOD_NAME, URL = MainMod.WS_ServerAddress;
				SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
				SoapSerializationEnvelope envelope;

				PropertyInfo pi = new PropertyInfo();
				pi.setName("i_pp");
				pi.setValue("SERVICE_ACCESS_KEY");
				request.addProperty(pi);

				pi = new PropertyInfo();
				pi.setName("srv");
				pi.setValue(MainMod.WS_SQLServer);
				request.addProperty(pi);

				pi = new PropertyInfo();
				pi.setName("db");
				pi.setValue(MainMod.WS_SQLDataBase);
				request.addProperty(pi);

				pi = new PropertyInfo();
				pi.setName("uid");
				pi.setValue(MainMod.WS_SQLLogin);
				request.addProperty(pi);

				pi = new PropertyInfo();
				pi.setName("seluser");
				pi.setValue(mUtilSelectLogin);
				request.addProperty(pi);

				// Turns off persistent HTTP connections for the process before the call.
				System.setProperty("http.keepAlive", "false");
				envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				envelope.dotNet = true;
				envelope.setOutputSoapObject(request);
				// Timeout in milliseconds: 600000 is ten minutes.
				HttpTransportSE http = new HttpTransportSE(URL, 600000);

				try {
					http.call(SOAP_ACTION, envelope);
					// The reply is the stored password in encrypted form; it is decrypted with
					// CEncripta and compared with the typed text.
					String xmld = envelope.getResponse().toString();
					CEncripta mCript = new CEncripta(mctx);
					xmld = mCript.Desencripta(xmld);
					if (xmld.equals(pwdCheck))
						ret = true;
					else
						ret = false;
				} catch (ConnectException ce) {
					ret = false;
					mLastErrorMsg = ce.getMessage();
				} catch (Exception ex) {
					ret = false;
					mLastErrorMsg = ex.getMessage();
				}
			}
			return ret;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Hides the waiting overlay that onPreExecute showed.
			relAguarde.setVisibility(View.GONE);
			if (result) {
				if (!noDismiss) {
					if (thisInstance.mResultListener != null)
						thisInstance.mResultListener.onDialogDismiss(true, "");
					dismiss();
				} else {
					// Novo Pin ou remover
					if (!removePin) {
						// Opens a second instance in set-pin mode while this one stays open. When
						// that dialog's setPin task saves a new pin, the listener stores it in
						// mPin and flips this dialog's view.
						dlg_Password dlgNewPWD = new dlg_Password(mctx,
								R.style.DialogStyle, mUtilSelect,
								mUtilSelectLogin, true);
						dlgNewPWD
								.setOnDialogResultListener(new dlg_Password.OnDialogResultListener() {
									@Override
									public void onDialogDismiss(boolean ok,
											String pin) {
										if (ok) {
											mPin = pin;
											vFlip.showNext();
										}
									}
								});
						dlgNewPWD.show();
					} else {
						// Removal stores "EMPTY". The task then reports false and closes this
						// dialog.
						new setPin(true).execute();
					}
				}
			} else {
				// An empty message means the check ran but the password did not match; otherwise
				// an exception occurred.
				if (mLastErrorMsg.trim().length() == 0)
					new Alert(mctx).ShowInfoAlert("Validação da Password",
							"A password não foi validada." + "\n"
									+ "Por favor tente novamente.", "Ok");
				else
					new Alert(mctx).ShowInfoAlert("Validação da Password",
							"Ocorreu uma falha na validação da password.\r\n"
									+ mLastErrorMsg, "Ok");
			}
			// Reset whatever the result, so the next OK press checks the password against the
			// local database again.
			mForSetPin = false;
		}
	}

	/** Altera o Pin */
	private class setPin extends AsyncTask<Void, Void, Void> {
		/**
		 * The plain digits, or the "EMPTY" marker when removing, are read on the UI thread. This
		 * plain value is what the listener receives.
		 */
		private String mPinUpd = "";
		private boolean mret = false, mRemove = false;
		private String mLastErrorMsg = "";

		setPin(boolean removepin) {
			mRemove = removepin;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!mRemove)
				mPinUpd = txtPin.getText().toString();
			else
				mPinUpd = "EMPTY";
		}

		@Override
		protected Void doInBackground(Void... params) {
			CEncripta mCript = new CEncripta(mctx);
			// The service and the local row both receive the same encrypted string, which
			// InitialLoadTask later decrypts, mapping "EMPTY" back to "".
			String mPinU = mCript.Encripta(mPinUpd);
			// Altera o pin através do WS e guarda-o na LOCALDB
			String NAMESPACE = "http://tempuri.org/";
			String METHOD_NAME = "GestRendas_ChangePin";
			String SOAP_ACTION = NAMESPACE + "IAndroidImport/" + METHOD_NAME;
			String URL = MainMod.WS_ServerAddress;
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
			SoapSerializationEnvelope envelope;

			PropertyInfo pi = new PropertyInfo();
			pi.setName("i_pp");
			pi.setValue("SERVICE_ACCESS_KEY");
			request.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("srv");
			pi.setValue(MainMod.WS_SQLServer);
			request.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("uid");
			pi.setValue(MainMod.WS_SQLLogin);
			request.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("pwd");
			pi.setValue(MainMod.WS_SQLPwd);
			request.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("seluser");
			pi.setValue(mUtilSelectLogin);
			request.addProperty(pi);

			pi = new PropertyInfo();
			pi.setName("selpin");
			pi.setValue(mPinU);
			request.addProperty(pi);

			System.setProperty("http.keepAlive", "false");
			envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE http = new HttpTransportSE(URL, 600000);

			DB_Empresa dbEmpresaLocal = new DB_Empresa(mctx,
					MainMod.DB_EmpresaName);
			try {
				// The service is called first, so the local row is updated only after the service
				// has accepted the change; any exception skips the update.
				http.call(SOAP_ACTION, envelope);

				String resposta = envelope.getResponse().toString();
				// An "exp_" reply is a server error: the pin was not changed.
				if (resposta.startsWith("exp_"))
					throw new Exception(resposta);
				dbEmpresaLocal.open();
				ContentValues cv = new ContentValues();
				cv.put("Pin", mPinU);
				dbEmpresaLocal.Database().update("UserManagement", cv,
						"LoginName=?", new String[] { mUtilSelectLogin });
				// Set only after the local update call returns; the number of rows updated is not
				// checked.
				mret = true;
			} catch (ConnectException ce) {
				mLastErrorMsg = ce.getMessage();
			} catch (Exception ex) {
				mLastErrorMsg = ex.getMessage();
			} finally {
				// The database is opened only after the service's reply
				if (dbEmpresaLocal.Database() != null && dbEmpresaLocal.Database().isOpen())
					dbEmpresaLocal.Database().close();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The alert is shown on failure, but the dialog is still notified and closed.
			if (!mret)
				new Alert(mctx).ShowInfoAlert("Alteração do Pin",
						"Ocorreu uma falha na alteração do pin.\r\n" + mLastErrorMsg, "Ok");
			// Removing the pin, or a failed change, is reported as not confirmed.
			if (thisInstance.mResultListener != null)
				thisInstance.mResultListener.onDialogDismiss(mret && !mRemove, mPinUpd);
			// Closes the dialog whether the change succeeded or not.
			dismiss();
		}
	}

	/*
	 * Testa a ligação ao servidor e carrega o Pin da LOCALDB
	 */
	private class InitialLoadTask extends AsyncTask<Void, String, Boolean> {
		/**
		 * Shadows the dialog's mctx; the constructor receives the same context.
		 */
		private Context mctx;
		private boolean mPodeAlterarPin = false;

		public InitialLoadTask(Context ctx) {
			mctx = ctx;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Estabelecer contacto com o servidor
			ServiceConnect mConnTest = new ServiceConnect(mctx,
					MainMod.WS_ServerAddress);
			// The service probe runs on the background thread before the database read; its result
			// decides whether the pin buttons are enabled.
			mPodeAlterarPin = mConnTest.ServiceTest();
			// Obter o Pin LocalDB
			DB_Empresa dbEmpresaLocal = new DB_Empresa(mctx,
					MainMod.DB_EmpresaName);
			Cursor fql = null;
			try {
				dbEmpresaLocal.open();
				fql = dbEmpresaLocal
						.Database()
						.rawQuery(
								"Select Pin from UserManagement Where LoginName=?",
								new String[] { mUtilSelectLogin });
				// With no row, mPin keeps its previous value, "" on a fresh dialog.
				if (fql.moveToNext()) {
					mPin = fql.getString(fql.getColumnIndex("Pin"));
					// Desencripta o pin
					CEncripta mCript = new CEncripta(mctx);
					mPin = mCript.Desencripta(mPin);
				}
				// A removed Pin is stored as the "EMPTY" marker.
				if (mPin == null || mPin.equals("EMPTY"))
					mPin = "";
			} catch (SQLException sql) {
				sql.printStackTrace();
			} finally {
				if (fql != null)
					fql.close();
				if (dbEmpresaLocal.Database().isOpen())
					dbEmpresaLocal.Database().close();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Ends the loading state: the overlay is hidden and OK and Cancel become usable.
			relAguarde.setVisibility(View.GONE);
			// Ativar os botões inferiores
			butOk.setEnabled(true);
			butCancelar.setEnabled(true);
			// With no stored pin, the flip button is disabled and the currently shown child is
			// kept, so the keypad cannot be reached in normal mode.
			if (mPin.equals(""))
				butFlip.setEnabled(false);
			else {
				// With a stored pin in normal mode, the dialog opens on child 1, the keypad, with
				// the matching icon.
				if (!mForSetPin) {
					vFlip.showNext();
					butFlip.setImageDrawable(mctx.getResources()
							.getDrawable(R.drawable.appbar_interface_textbox_48));
				}
			}
			// In set-pin mode the pin buttons stay disabled; otherwise they follow the service
			// probe.
			if (!mForSetPin) {
				butSetPin.setEnabled(mPodeAlterarPin);
				butRemovePin.setEnabled(mPodeAlterarPin);
			}
		}
	}

}
