/*
 * Shows a login form, fits its fields to the current event and configuration flags, and sends the
 * credentials to EvtUserService. onCreate clears the stored user identity and builds the form.
 * onStart hides the password field when configuration needs no password, and shows it again as the
 * username is typed. login picks the password to send and, in the success callback, opens a
 * password-change screen, the activity named by the "clazz" extra, or SplashActivity. Those
 * launches pass through the overridden startActivity, which can retarget them and merge in this
 * screen's own extras.
 */
package com.raltalix.quavovel.activities;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltalix.quavovel.ConfigConstants;
import com.raltalix.quavovel.Preferences;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.ThemeSettings;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.application.TaskCompleteHandler;
import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.domain.models.EvtUser;
import com.raltalix.quavovel.domain.services.EvtUserService;
import com.raltalix.quavovel.exceptions.InternetConnectionException;
import com.raltalix.quavovel.synchro.IoUtils;
import com.raltalix.quavovel.ui.components.fontawesome.TextAwesome;

import java.util.Date;

public class LoginActivity extends DeaActivity {
    private LinearLayout llLogin, btnSkip, btnLogin;
    private EditText etUser, etPass;
    /**
     * Starts from configuration in onStart and becomes true when the server answers "Password
     * required"; login reads it to decide whether to send the default password instead of the
     * typed one.
     */
    private boolean passwordRequired;
    /**
     * Starts false in onCreate, so the field begins masked; only the show-password button flips
     * it.
     */
    private boolean passwordVisible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_login);

        passwordVisible = false;

        // Clears the user identity held in ApplicationData before any attempt; the success
        // callback later reads USER_SCAD_PWD and ID_USER from there.
        ApplicationData.USER(null);
        ApplicationData.ID_USER(null);
        ApplicationData.USER_SCAD_PWD(null);
        ApplicationData.USER_CESS(null);

        llLogin = (LinearLayout) findViewById(R.id.llLogin);
        btnSkip = (LinearLayout) findViewById(R.id.btnSkip);
        btnLogin = (LinearLayout) findViewById(R.id.btnLogin);
        etUser = (EditText) findViewById(R.id.edUsername);
        etPass = (EditText) findViewById(R.id.edPassword);
        TextAwesome btnShowPassword = (TextAwesome)findViewById(R.id.btnShowPassword);
        btnShowPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Single-line transformation shows plain text and password transformation masks
                // it; the flag flips after the change, so the next tap does the opposite.
                if (!passwordVisible) {
                    etPass.setTransformationMethod(SingleLineTransformationMethod.getInstance());
                }
                else {
                    etPass.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }

                passwordVisible = !passwordVisible;

            }
        });

        // The same extra also decides in onBackPressed whether back returns to event selection.
        boolean hideActionBar = getIntent().getBooleanExtra("HIDE_ACTION_BAR", false);
        if (hideActionBar) {
            findViewById(R.id.actionbar).setVisibility(View.GONE);
        }

        //Controllo il parametro che indica se l'applicazione puo' fare a meno dell'autenticazione
        if (!ConfigConstants.CAN_SKIP_AUTHENTICATION || !SplashActivity.class.getName().equals(getIntent().getStringExtra("clazz")))
            btnSkip.setVisibility(View.GONE);
        // The remember checkbox is only hidden, so login still reads it and gets its layout
        // default.
        if (ConfigConstants.ASSIFIERA) {
            // disabilito il login in invisibilita'
            btnSkip.setVisibility(View.GONE);
            findViewById(R.id.cbRemember).setVisibility(View.GONE);
        }
        // evento 168: il codice inserito vale anche come password
        if (ApplicationData.ID_EVENTO() == 168) {
            // login copies the username into the password for this event, so the one field is sent
            // as both.
            etPass.setVisibility(View.GONE);
            etUser.setHint(R.string.code);
        }

        // evento 207: password fissa
        if (ApplicationData.ID_EVENTO() == 207) {
            // The field is hidden but filled, so the non-empty check in login passes. A user
            // without a password still gets the default password, because login replaces the
            // field's text.
            etPass.setVisibility(View.GONE);
            etPass.setText("event207-password");
        }

        if (ApplicationData.ID_EVENTO() == 222) {
            etUser.setHint("E-mail BM");
            etPass.setHint("Codice BM");
        }

        if (ApplicationData.ID_EVENTO() == 453) {
            etUser.setHint("E-mail");
            etPass.setHint("Codice Agente");
        }

        if (ApplicationData.ID_EVENTO() == 353) {
            etUser.setHint(R.string.hint_text_username_353);
            etPass.setHint(R.string.hint_text_password_353);
        }
        // With the field hidden, the password stays empty unless login substitutes one, and an
        // empty password stops login with the "required" toast.
        if (ApplicationData.ID_EVENTO() == 414 || ApplicationData.ID_EVENTO() == 442) {
            etPass.setVisibility(View.GONE);
            findViewById(R.id.lnk_password_recovery).setVisibility(View.GONE);
        }

        if (ApplicationData.ID_EVENTO() == 453)
            findViewById(R.id.lnk_password_recovery).setVisibility(View.GONE);

        // modifico il titolo della pagina solo se evento multiplo
        if (!ConfigConstants.EVENTO_SINGOLO || ConfigConstants.QUAVOVEL_READY) {
            TextView tvTitoloList = (TextView) findViewById(R.id.tvTitoloList);
            tvTitoloList.setText(ApplicationData.evento().getDenominazione());
        }

        // carico il font
        Utility.setAppFont((ViewGroup) findViewById(android.R.id.content).getRootView(), this);

        Drawable gdButtons = ThemeSettings.Buttons.getBackgroundDrawable();
        Drawable gdEditText = ThemeSettings.Cell.getBackgroundDrawable();

        // setBackground needs API 16 (Jelly Bean); older devices fall back to the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            btnLogin.setBackground(gdButtons);
            btnSkip.setBackground(gdButtons);
            etUser.setBackground(gdEditText);
            etPass.setBackground(gdEditText);
        }
        else {
            btnLogin.setBackgroundDrawable(gdButtons);
            btnSkip.setBackgroundDrawable(gdButtons);
            etUser.setBackgroundDrawable(gdEditText);
            etPass.setBackgroundDrawable(gdEditText);
        }

        int textColor = ThemeSettings.Buttons.textColor();
        Utility.setViewGroupTextColor(btnLogin, textColor);
        Utility.setViewGroupTextColor(btnSkip, textColor);

        // Reuses textColor for the input cells once the button colour has been applied.
        textColor = ThemeSettings.Cell.textColor();
        Utility.setTextViewColor(etUser, textColor);
        Utility.setTextViewColor(etPass, textColor);
        btnShowPassword.setTextColor(ThemeSettings.Cell.textColor());

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read again on every start, which also resets a true value left by an earlier "Password
        // required" failure.
        this.passwordRequired = ConfigConstants.LOGIN_WITH_PASSWORD;
        if (!passwordRequired) {
            etPass.setVisibility(View.GONE);
            findViewById(R.id.lnk_password_recovery).setVisibility(View.GONE);
            etUser.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Matching ignores case. For example, "Hostess01" lowercases to "hostess01",
                    // matches "hostess", and shows the password field; "mario" hides it.
                    if (s.toString().toLowerCase().startsWith("admin") ||
                            s.toString().toLowerCase().startsWith("hostess"))
                        etPass.setVisibility(View.VISIBLE);
                    else
                        etPass.setVisibility(View.GONE);

                    passwordRequired = false;
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }

            });
        }
    }

    @Override
    public void onBackPressed() {
        //Si torna alla scelta degli eventi SOLO se si proviene da li`
        //altrimenti si esce...
        boolean hideActionBar = getIntent().getBooleanExtra("HIDE_ACTION_BAR", false);
        // Returns to event selection only when the action bar was hidden by the caller and the app
        // is multi-event or ready; otherwise the default back behaviour finishes this screen.
        if (hideActionBar && (ConfigConstants.QUAVOVEL_READY || !ConfigConstants.EVENTO_SINGOLO))
            OptionsActivity.cambiaEvento(getApplicationContext());
        else {
            super.onBackPressed();
        }
    }

    @Override
    protected boolean hideActionBar() {
        // True only for a multi-event app that is not QUAVOVEL_READY.
        return  !(ConfigConstants.QUAVOVEL_READY || ConfigConstants.EVENTO_SINGOLO);
    }

    @Override
    protected void onActionBarBuildComplete(ViewGroup actionBar) {
        if (actionBar != null) {
            // The menu is hidden on the login screen, and the back button gets its own handler.
            actionBar.findViewById(R.id.menu_button).setVisibility(View.GONE);
            actionBar.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same condition as in onBackPressed: go back to event selection unless this
                    // is a single event without QUAVOVEL_READY.
                    if (!(ConfigConstants.EVENTO_SINGOLO && !ConfigConstants.QUAVOVEL_READY)) {
                        // Finishing afterwards keeps the login screen from staying under the event
                        // selection.
                        OptionsActivity.cambiaEvento(LoginActivity.this);
                        finish();
                    }
                    else
                        onBackPressed();
                }
            });
        }
    }


    /**
     * Enters as an anonymous user: logged in, with empty groups and no identity.
     */
    public void skip(View v) {
        ApplicationData.LOGGED = true;
        ApplicationData.GROUPS("", false);
        ApplicationData.USER(null);
        ApplicationData.ID_USER(null);
        ApplicationData.USER_SCAD_PWD(null);
        ApplicationData.USER_CESS(null);

        Intent i = new Intent(getBaseContext(), SplashActivity.class);
        // Clearing the task means back cannot return to the login screen.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    public void login(View v) {

        // Both values are trimmed, so a password made only of spaces counts as empty.
        String user = etUser.getText().toString().trim();
        String pass = etPass.getText().toString().trim();
        CheckBox cbRemember = (CheckBox)findViewById(R.id.cbRemember);
        boolean remember = cbRemember.isChecked();

        // Precedence: event 168 copies the username. Otherwise, when neither configuration nor
        // state needs a password and the name isn't admin or hostess, the fixed default is sent.
        // In every other case the typed password is sent. Example: with LOGIN_WITH_PASSWORD false
        // and passwordRequired false, "mario" sends the default, while "Admin1" sends the typed
        // password.
        if (ApplicationData.ID_EVENTO() == 168) {
            pass = user;
        }
        else if (!ConfigConstants.LOGIN_WITH_PASSWORD && !passwordRequired
                && !etUser.getText().toString().toLowerCase().startsWith("admin")
                && !etUser.getText().toString().toLowerCase().startsWith("hostess")) {
            // utenti normali senza password: si usa la password predefinita
            pass = "default-password";
        }
        final String password = pass;


        // Checked after substitution, so substituted or prefilled passwords satisfy it.
        if (!user.isEmpty() && !password.isEmpty()) {
            // Both callbacks dismiss this dialog before doing anything else.
            final ProgressDialog progress = ProgressDialog.show(this, this.getString(R.string.app_name), this.getString(R.string.please_wait));
            EvtUserService evtUserService = this.getQuavovelContext().getDomainService(EvtUserService.class);
            // The device id and the remember choice are sent with the credentials.
            evtUserService.login(user, password, Utility.getDeviceId(this), remember, new TaskCompleteHandler<EvtUser>() {

                @Override
                public void success(EvtUser evtUser) {
                    progress.dismiss();
                    Intent intent = null;
                    String clazz = getIntent().getStringExtra("clazz");
                    if (clazz != null && clazz.trim().length() > 0) {

                        // The expiry check runs only when LOGIN_WITH_PASSWORD is false and the
                        // user id is not 0. A USER_SCAD_PWD earlier than now sends the user to
                        // CambioPasswordActivity with the user name and id.
                        if (!ConfigConstants.LOGIN_WITH_PASSWORD && ApplicationData.USER_SCAD_PWD().before(new Date())
                                && ApplicationData.ID_USER() != 0) {
                            intent = new Intent(LoginActivity.this, CambioPasswordActivity.class);
                            intent.putExtra("user", evtUser.getUser());
                            intent.putExtra("idUser", evtUser.getId());

                            // For event 353 the password-change screen also starts a fresh task.
                            if (ApplicationData.ID_EVENTO() == 353) {
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            }
                        } else {
                            try {
                                // If the class name cannot be loaded, intent stays null, and the
                                // putExtras call below fails on it.
                                intent = new Intent(LoginActivity.this, Class.forName(clazz));
                                // NO_HISTORY keeps the target out of the back stack once the user
                                // leaves it. CLEAR_TASK false tells the overridden startActivity
                                // not to clear the task.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("CLEAR_TASK", false);
                            } catch (ClassNotFoundException e) {
                            }
                        }
                        Bundle b = getIntent().getExtras();
                        // The incoming extras are copied last, so any CLEAR_TASK among them
                        // replaces the false set above.
                        intent.putExtras(b);
                    } else {
                        // With no target class, the app restarts from SplashActivity in a fresh
                        // task.
                        intent = new Intent(LoginActivity.this, SplashActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    }
                    // Goes through the overridden startActivity below, not straight to the
                    // framework.
                    LoginActivity.this.startActivity(intent);
                    LoginActivity.this.finish();
                }

                @Override
                public void failure(Exception e) {
                    progress.dismiss();
                    // Connection errors show the exception's own message and mark the user as not
                    // logged in.
                    if (e instanceof InternetConnectionException) {
                        ApplicationData.LOGGED = false;
                        Utility.showAlert(LoginActivity.this, e.getMessage());
                    } else {
                        // Server errors are recognised by their exact message text, ignoring case.
                        if (e.getMessage().equalsIgnoreCase("User already associated to a device")) {
                            Utility.showAlert(LoginActivity.this, LoginActivity.this.getString(R.string.user_already_associated_to_a_device));
                        } else if (e.getMessage().equalsIgnoreCase("Password required")) {
                            // No alert here: the password field reappears, and the next login
                            // sends the typed password. LOGGED is left as it was.
                            passwordRequired = true;
                            Preferences.instance(LoginActivity.this).allowEditPassword(true);
                            etPass.setVisibility(View.VISIBLE);
                        } else {
                            ApplicationData.LOGGED = false;
                            Utility.showAlert(LoginActivity.this, LoginActivity.this.getString(R.string.login_error));
                        }
                    }
                }
            });
        } else {
            Utility.showToast(this, getString(R.string.user_pass_required));
        }
    }

    @Override
    public boolean showHeaderImage() {
        return true;
    }

    /**
     * Every launch from this screen goes through here, including the CambioPasswordActivity
     * redirect. When "clazz" is set, the image cache is cleared and the target is replaced by
     * "clazz" unless the target is a LoginActivity or that redirect. The login extras are merged
     * in, "fromLogin" is added, and any exception while launching is swallowed silently.
     */
    @Override
    public void startActivity(Intent intent) {
        String clazz = getIntent().getStringExtra("clazz");
        if (clazz != null) {
            try {
                // A cache failure is only logged, so the launch still goes ahead.
                IoUtils.clearCache();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // A LoginActivity target is left unchanged, so the login screen can start itself
                // again without being redirected; so is the expired-password redirect.
                if (!intent.getComponent().getClassName().endsWith("LoginActivity")
                        && !intent.getComponent().getClassName().endsWith("CambioPasswordActivity"))
                    intent.setComponent(new ComponentName(this, clazz));
                Bundle b = getIntent().getExtras();
                if (b != null)
                    intent.putExtras(b);

                intent.putExtra("fromLogin", true);
                // Checked after the merge, so the caller's value or an incoming extra decides.
                // setFlags replaces every flag, so NO_HISTORY and CLEAR_TOP set in login are
                // dropped when this applies.
                if (intent.getBooleanExtra("CLEAR_TASK", false))
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                super.startActivity(intent);
            }
            catch (Exception e) {}
        } else {
            // Without "clazz", intents are launched unchanged.
            super.startActivity(intent);
        }
    }

    public void doPasswordRecovery(View v) {
        String url = "https://cms.eventportal.example/recoverypassword/recovery.request.aspx";
        Intent i = new Intent(this, HtmlActivity.class);
        i.putExtra("url", url);
        i.putExtra("MOSTRA_HEADER", false);
        i.putExtra("LOCK_NAVIGATION", true);
        // Calls the superclass directly so the override cannot swap HtmlActivity for the "clazz"
        // target or add login extras.
        super.startActivity(i);
    }

}
