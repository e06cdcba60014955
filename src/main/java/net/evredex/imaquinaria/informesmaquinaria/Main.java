/*
 * Runs an Android activity where an operator opens a work shift on a machine, logs activity (ACT)
 * and lost-time (TP) events with motor-hour readings, and closes the shift. Each event goes
 * through ReportToServer, which updates the shared shift state held in the statically imported
 * Utils fields and builds a tilde-separated record via getServerMessage. It hands that record to
 * sendDataToServer, which stores a local tEventos row and posts it; sendBackData later resends
 * rows still marked unsent. Startup runs in a fixed order: permissions, then database,
 * preferences, location and loadSettings, whose completion fills the spinners and opens the
 * machine dialog. setHandlers then starts a clock tick and a ping loop that only act while
 * CurrentTimeStart is set, and charger connect and disconnect broadcasts open the activity and
 * lost-time dialogs.
 */
package net.evredex.imaquinaria.informesmaquinaria;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.philliphsu.bottomsheetpickers.date.BottomSheetDatePickerDialog;
import com.philliphsu.bottomsheetpickers.time.grid.GridTimePickerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

import static net.evredex.imaquinaria.informesmaquinaria.Utils.*;

/**
 * Implements the drawer menu callback and the EasyPermissions callbacks itself, so
 * onNavigationItemSelected and onPermissionsGranted/Denied are entered by the framework and the
 * library; the one direct call is from permisionTask, which calls onPermissionsGranted when
 * everything is already granted.
 */
public class Main extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, EasyPermissions.PermissionCallbacks {

    /**
     * Request code passed to EasyPermissions; onRequestPermissionsResult forwards the raw result
     * and the library hands it back to the callbacks below with this same code.
     */
    public int RC_ALL_PERM = 100;
    String TAG = "iMaquinaria";
    /**
     * Name of the single SharedPreferences file that getPrefs, every setPrefs overload and
     * ReportToServer read or write; renaming it means saved shift state on installed devices is no
     * longer found.
     */
    public static final String MyPREFERENCES = "iMaqprefs";
    /**
     * Reset to the current time each time the shift, lost-time or activity dialogs open, and used
     * only to prefill that dialog's date and time fields.
     */
    public Date CurrentTime = new Date();
    //region Variables Controles
    private Dialog currentDialog = null;
    /**
     * Main-thread handlers created in setHandlers; each reposts its own runnable, so onDestroy
     * must clear them or the loops keep running.
     */
    Handler clockHandler = null;
    Handler pingHandler = null;
    /**
     * Set only while building the finTurno dialog; sendDataToServer.onPostExecute refreshes it,
     * and before finTurno has run it is null, so that refresh throws into its catch.
     */
    ListView eventListView = null;
    eventCustomAdapter eventsAdapter;
    /**
     * Blinking alpha animation put on mainTimeStart while location is off; it is built in onCreate
     * after the permission branch.
     */
    Animation anim = null;
    TextView txtMaquina;
    TextView txtMaquinaDes;
    TextView txtOperador;
    TextView txtLote;
    TextView txtHoraMotor;
    LinearLayout mainFooter;
    TextView mainTimeStart;
    TextView mainTimeElapsed;
    TextView mainCurrentAction;
    TextView txtTHoras;
    TextView txtTPHoras;
    TextView lblOperador;
    TextView lblLote;
    TextView navClientId;
    TextView navGPSon;
    Spinner main_spin_act_otros;
    Spinner main_spin_tp_otros;
    private int year;
    private int month;
    private int day;
    private TimePicker timePicker1;
    private int hour;
    private int minute;
    private String format;
    private Calendar calendar;
    TextView txtDate;
    TextView dateView;
    TextView currentTimeView;
//endregion
    ObjectAnimator textColorAnim;
    /**
     * Location listener registered by getLocation; kept in a field so onDestroy can unregister it
     * from the LocationManager.
     */
    LocationListener listener;

    private final Handler handler =  new Handler() ;

    //region Time Pickers, Date and PowerStatusRecevier
    private final DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view,
                              int selectedYear, int selectedMonth, int selectedDay) {
            // DatePicker months are zero-based, so the month is shifted by one before showDate
            // displays it.
            showDate(selectedYear, selectedMonth+1, selectedDay);
        }
    };
    private final TimePickerDialog.OnTimeSetListener timePickerListener =
            new TimePickerDialog.OnTimeSetListener() {
                public void onTimeSet(TimePicker view, int selectedHour,int selectedMinute) {
                    // Stored in the activity fields that onCreateDialog passes when it builds the
                    // time picker for id 111.
                    hour = selectedHour;
                    minute = selectedMinute;
                    // set current time into textview
                    showTime(hour, minute);
                    // set current time into timepicker
                    timePicker1.setCurrentHour(hour);
                    timePicker1.setCurrentMinute(minute);
                }
            };
    // Create a new BroadcastReceiver object
    BroadcastReceiver PowerStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the two power actions are registered, so any other action falls through both
            // branches and does nothing.
            if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
                Toast.makeText(getApplicationContext(), R.string.motorWorking, Toast.LENGTH_SHORT).show();

                Log.v(TAG, "Power ON");
                //AutoStart Actividad
                askActividad("" , "");
            } else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {

                Toast.makeText(getApplicationContext(), R.string.motorOff, Toast.LENGTH_LONG).show();
                Log.v(TAG, "Power OFF");
                //AutoStart Tiempo Perdido
                askTP("" , "");
            }
        }
    };
    IntentFilter powerConnectedFilter, powerDisconnectedFilter;
//endregion

    //region OnCreate
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void onCreate(Bundle savedInstanceState) {


        // The theme is applied before super.onCreate and setContentView so the inflated views use
        // it rather than the manifest theme.
        setTheme(R.style.AppTheme_NoActionBar);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.dark));
        setSupportActionBar(toolbar);

        // Keeps the display on for as long as this activity's window is showing, so the clock and
        // current action stay visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // The drawer header is a separate view, so its client and GPS labels must be looked up
        // through it rather than through the activity.
        View header= navigationView.getHeaderView(0);
        navClientId = header.findViewById(R.id.txtClientId);
        navGPSon = header.findViewById(R.id.txtGPSon);

        main_spin_act_otros = findViewById(R.id.main_spin_act_otros);
        main_spin_tp_otros = findViewById(R.id.main_spin_tp_otros);

        txtMaquina = findViewById(R.id.txtMaquina);
        txtMaquinaDes = findViewById(R.id.txtMaquinaDes);
        txtOperador = findViewById(R.id.txtOperador);
        txtHoraMotor = findViewById(R.id.txtHoraMotor);
        txtLote = findViewById(R.id.txtLote);
        mainFooter = findViewById(R.id.mainFooter);
        mainTimeStart = findViewById(R.id.mainTimeStart);
        mainTimeElapsed = findViewById(R.id.mainTimeElapsed);
        mainCurrentAction = findViewById(R.id.mainCurrentAction);
        txtTHoras = findViewById(R.id.txtTHoras);
        txtTPHoras = findViewById(R.id.txtTPHoras);

        // Tapping the machine code, the operator label or the lot label all reopen the machine
        // dialog, where these three values are edited together.
        txtMaquina.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               askMaquina();
            }
        });

        lblOperador = findViewById(R.id.lblOperador);
        lblOperador.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askMaquina();
            }
        });

        lblLote = findViewById(R.id.lblLote);
        lblLote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askMaquina();
            }
        });

        dateView = findViewById(R.id.dateView);
        // Seeds the date and time picker fields from the device clock; showDate receives month+1
        // because Calendar.MONTH is zero-based.
        calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        showDate(year, month+1, day);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);


        txtDate = findViewById(R.id.txtDate);
        // Opens dialog id 999, which onCreateDialog maps to the date picker.
        txtDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(999);
            }
        });

        ///region permisions for v >= 23
        int currentAPIVersion = Build.VERSION.SDK_INT;
        // From Android M on, initialization waits for the permission flow in permisionTask; older
        // versions grant permissions at install time, so the same steps as onPermissionsGranted
        // run inline here.
        if (currentAPIVersion >= Build.VERSION_CODES.M) {

            permisionTask();

        } else {
            // The database has to exist before getPrefs, which looks the saved machine up through
            // myDB when a shift was left active.
            myDB = new DBHelper(this);
            getAndroidId(this);
            getPrefs();
            getLocation();
            txtMaquina.setText(CodigoMaquina);

            // loadSettings does no background work; its onPostExecute fills the spinners and opens
            // the machine dialog once the progress dialog has been shown.
            new loadSettings().execute("");

            // For a shift restored as active, this overrides the action label that RefreshCounters
            // set inside getPrefs with the waiting text.
            if(isActive){
                mainCurrentAction.setText(R.string.waiting);
            }
        }
        ///endregion

        ///region Footer animation
        anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(1000); //You can manage the blinking time with this parameter
        anim.setStartOffset(20);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        ///endregion

        setHandlers();
    }
    //endregion

    //region setHandlers - powerStatus, SendData, PING
    private void setHandlers() {
        // When permissions are still being requested, onPermissionsGranted has not created the
        // database yet, but sendBackData below needs it at once. onPermissionsGranted later
        // replaces this instance with a new DBHelper.
        if(myDB == null) {
            myDB = new DBHelper(this);
        }

        // Flushes events still stored as unsent from a previous run.
        new sendBackData().execute();

        ///region Handler Time Data
        clockHandler = new Handler(getMainLooper());
        clockHandler.postDelayed((new Runnable() {
            @RequiresApi(api = Build.VERSION_CODES.O)
            @Override
            public void run() {
                // Nothing is timed until a shift start or an action has set CurrentTimeStart;
                // finTurno clears it again, which stops the display updates without stopping the
                // loop.
                if(CurrentTimeStart != null)
                    getElapsedTime();
                clockHandler.postDelayed(this, configClockTime * 1000L);
            }
        }), 10);
        //endregion

        ///region Handler PING
        pingHandler = new Handler(getMainLooper());
        // Ping loop: the first delay is configPingTime taken as milliseconds, later delays are
        // configPingTime seconds, so with 300 the first check comes after 0.3 s and the rest every
        // 300 s.
        pingHandler.postDelayed((new Runnable() {
            @RequiresApi(api = Build.VERSION_CODES.O)
            @Override
            public void run() {
                // Pings are only sent while an action is being timed; the loop reschedules itself
                // either way.
                if(CurrentTimeStart != null)
                    sendPING();
                pingHandler.postDelayed(this, configPingTime * 1000L);
            }
        }), configPingTime);
        //endregion

        ///region deviceMonitor & powerStatus
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // The same receiver is registered once per action; the single unregisterReceiver call in
        // onDestroy removes both registrations.
        powerConnectedFilter  = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
        registerReceiver(PowerStatusReceiver, powerConnectedFilter);
        // Register the PowerStatusReceiver() with an IntentFilter
        // for ACTION_POWER_DISCONNECTED intent action.
        powerDisconnectedFilter  = new IntentFilter(Intent.ACTION_POWER_DISCONNECTED);
        registerReceiver(PowerStatusReceiver, powerDisconnectedFilter);
        ///endregion
    }
    //endregion

    //region  Permision Task and Result Validations
    public void permisionTask(){
        String[] perms = {Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.BATTERY_STATS,
                Manifest.permission.NFC,
                Manifest.permission.READ_EXTERNAL_STORAGE};

        // When every permission is already held, initialization runs at once through
        // onPermissionsGranted; otherwise the system dialog is shown and the outcome arrives
        // through onRequestPermissionsResult.
        if(!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(this, "Permisos de Informes", RC_ALL_PERM, perms);
        } else {
            onPermissionsGranted(RC_ALL_PERM, Arrays.asList(perms));
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forwarding is required: EasyPermissions only calls onPermissionsGranted and
        // onPermissionsDenied after it sees the raw result here.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Performs the app's startup sequence; it is reached either from permisionTask or from
     * EasyPermissions after the request, and it does not look at which permissions perms contains.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Creates a fresh DBHelper each time it runs, replacing any instance setHandlers made
        // while the request was pending.
        myDB = new DBHelper(this);
        getAndroidId(this);
        // Preferences are loaded before the machine code is copied into txtMaquina, since getPrefs
        // is what fills CodigoMaquina.
        getPrefs();
        getLocation();
        txtMaquina.setText(CodigoMaquina);
        new loadSettings().execute("");
        if (isActive) {
            mainCurrentAction.setText(R.string.waiting);
        }
    }

    /**
     * Nothing is initialized on denial; preferences, location and spinners stay unloaded, while
     * setHandlers has still created myDB and started the loops.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
    }
    //endregion

    //region OnDestroy()
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregistering a receiver that is not registered throws IllegalArgumentException, so the
        // call is wrapped and a failure is only logged.
        if(PowerStatusReceiver != null) {
            try {
                unregisterReceiver(PowerStatusReceiver);
            } catch (Exception e) {
                Log.e(TAG, "Invalid Handler: Power");
            }
        }

        // Removing every callback stops the self-reposting clock and ping runnables; without it
        // they would keep firing after the activity is destroyed.
        if(clockHandler != null) {
            try {
                clockHandler.removeCallbacksAndMessages(null);
            } catch (Exception e) {
                Log.e(TAG, "Invalid Handler: Hour");
            }
        }
        if(pingHandler != null) {
            try {
                pingHandler.removeCallbacksAndMessages(null);
            } catch (Exception e) {
                Log.e(TAG, "Invalid Handler: Ping");
            }
        }
        // getLocation can fail before creating the listener, hence the null check.
        if(listener != null) {
            ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(listener);
        }
    }
    //endregion

    //region backPressed And Dispatch Key
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The back key first closes an open drawer; only with the drawer closed does it consider
        // leaving.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // An open shift blocks exit entirely, so finTurno has to run before the screen can be
            // closed with the back key.
            if(isActive){
                Toast.makeText(this, "Su turno aun esta activo.  NO puede salirse.", Toast.LENGTH_LONG).show();
            }else{


                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Terminar");
                builder.setMessage("Esta seguro de SALIR?");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.removeCallbacksAndMessages(null);
                        finish();
                    }
                });
                builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the home key when it is delivered to the activity; every other key goes to the
        // default handling.
        switch(keyCode){
            case KeyEvent.KEYCODE_HOME:
                Toast.makeText(this, "You pressed the home button!", Toast.LENGTH_LONG).show();
                return true;

        }
        return super.onKeyDown(keyCode, event);
    }
    //endregion

    //region Options Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {

            // Settings sit behind a PIN prompt; the typed text must equal AdminPIN exactly, and
            // AdminPIN is itself editable inside the settings dialog.
            final View v = LayoutInflater.from(this).inflate(R.layout.pin, null);
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(v);

            final EditText userInput = v.findViewById(R.id.editTextDialogUserInput);

            // Not cancelable, so the prompt closes only through OK or Cancel.
            builder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog,int id) {

                    String s = userInput.getText().toString();

                    if (s.equals(AdminPIN)) {
                        askSettings();
                    } else {
                        Toast.makeText(getApplicationContext(), "Clave Invalida", Toast.LENGTH_SHORT).show();
                    }
                }

            }).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                    dialog.cancel();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }

        // Falls through to the superclass for every item, including the settings item after the
        // PIN prompt has been shown.
        return super.onOptionsItemSelected(item);
    }
//endregion

    //region Navigation Item Selected
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.

        int id = item.getItemId();

        // Each drawer entry maps to one flow: machine dialog, full table refresh from the server,
        // shift start or shift end; start and end are guarded by isActive so only one shift is
        // open at a time.
        if (id == R.id.nav_camera) {
            askMaquina();
        } else if (id == R.id.nav_send) {
            new getTableFromServer().execute();
        } else if (id == R.id.nav_logon) {
            if(isActive){
                Toast.makeText(this, "El turno ya se encuentra ABIERTO\nDebe de Finalizarlo para empezar un turno nuevo", Toast.LENGTH_LONG).show();
            }else{
                iniTurno();
            }
        } else if (id == R.id.nav_logoff) {
            if(isActive){
                finTurno();
            }else{
                Toast.makeText(this, "No ha iniciado TURNO.", Toast.LENGTH_LONG).show();
            }

        }

        // The drawer closes after any selection, while the dialog that selection opened stays on
        // screen.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    //endregion

    //region Date and Time Method
    @Override
    protected Dialog onCreateDialog(int id) {
        // Only ids 999 and 111 are known; showDialog with any other id gets null from here.
        if (id == 999) {
            return new DatePickerDialog(this,
                    myDateListener, year, month, day);
        }
        if (id == 111) {
            return new TimePickerDialog(Main.this, timePickerListener, hour, minute, false);
        }
        return null;
    }

    private void showDate(int year, int month, int day) {
        // Writes day/month/year without zero padding, so day 5 and month 3 appear as 5/3/ followed
        // by the year; callers pass the month already shifted to 1-12.
        dateView.setText(new StringBuilder().append(day).append("/")
                .append(month).append("/").append(year));
    }

    public void showTime(int hour, int min) {
        // Converts a 24-hour value to 12-hour with a suffix: 0 becomes 12 AM, 12 stays 12 PM, 13
        // becomes 1 PM, and 1 to 11 keep AM. The minute is not padded, so 9:05 prints as 9 : 5 AM.
        if (hour == 0) {
            hour += 12;
            format = "AM";
        }
        else if (hour == 12) {
            format = "PM";
        }
        else if (hour > 12) {
            hour -= 12;
            format = "PM";
        }
        else {
            format = "AM";
        }
        currentTimeView.setText(new StringBuilder().append(hour).append(" : ").append(min)
                .append(" ").append(format));
    }
    //endregion

    //region Tic Time elapsed
    private void getElapsedTime() {

        // get difference in milliseconds
        long diffInMilli = (new Date()).getTime() - CurrentTimeStart.getTime();

        // Called by the clock loop only while CurrentTimeStart is set; each tick redraws the start
        // stamp with seconds, replacing the minute-precision text ReportToServer wrote.
        String timeStart = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).format(CurrentTimeStart);
        mainTimeStart.setText(timeStart);

        long millisecond = diffInMilli;
        // Splits the difference into units: 5,430,000 ms gives 5430 s, 90 min and 1 h, shown as
        // 01:30:30. Hours are taken modulo 24, so an action running 25 hours shows 01 in the hour
        // slot.
        long second = millisecond / 1000;
        long minute = second / 60;
        long hour = minute / 60;

        long sec = second % 60;
        long min = minute % 60;
        long hr = hour % 24;

        String timeElapsed = String.format(Locale.US, "%02d:%02d:%02d", hr, min, sec);

        // Decimal hours without seconds, hr + min/60 written in steps, so 1 h 30 min gives 1.5.
        // Because hr wraps at 24, this value wraps too.
        float horas = hr + min * 100.0f / 60.0f / 100.0f;
        // The value replaces rather than adds to TotalTP or TotalHours, so each holds the elapsed
        // time of the current TP or non-TP action; outside a shift neither is touched.
        if(isActive) {
            if (CurrentType.equals("TP")) {
                TotalTP = horas;
            } else {
                TotalHours = horas;
            }
        }
        // The drawer GPS label turns green while location is on; when it is off the label turns
        // red and the start time blinks.
        if(isLocationEnabled(this)){
            navGPSon.setText("GPS");
            navGPSon.setTextColor(Color.GREEN);
            mainTimeStart.clearAnimation();
        }else{
            navGPSon.setText("GPS");
            navGPSon.setTextColor(Color.RED);
            // Guarded so a failure to start the animation does not stop the rest of the tick.
            try {
                mainTimeStart.startAnimation(anim);
            }catch(Exception e){
                Log.e(TAG, "No anim was assigned");
            }
        }

        // Totals show one decimal with a dot separator regardless of device locale, e.g. 1.5.
        txtTHoras.setText(String.format(Locale.US,"%.1f", TotalHours));
        txtTPHoras.setText(String.format(Locale.US,"%.1f", TotalTP));

        mainTimeElapsed.setText(timeElapsed);

    }
    //endregion

    //region PING
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void sendPING(){
        Log.d(TAG, "pinging...");
        // A ping carries the current time and position with empty notes and produce, while the
        // type and code slots still hold CurrentType and CurrentCode of the running action.
        String m = getServerMessage(new Date(), "", "");
        // Sent with the PING tag, so sendDataToServer stores it locally only when savePINGS is on
        // and does not mark it sent.
        new sendDataToServer().execute("PING", m);

        // Each ping also retries the backlog of unsent events.
        new sendBackData().execute();
    }
    //endregion

    //region Load/Set Activities, TP, Prefs, Settings
    private void loadActiviades() {
        // When useGrupo is off the query runs with an empty group value instead of the machine's
        // group.
        String grupo = "";
        if(useGrupo){
            grupo = GrupoMaquina;
        }

        // Uses its own DBHelper, closed right after the read, separate from myDB.
        DBHelper dbhelper = new DBHelper(getApplicationContext());
        List<String> actividadesList = dbhelper.getActividades(grupo);
        dbhelper.close();

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, actividadesList);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The adapter is cleared before the new one is set so the spinner drops its old selection
        // and views; the entries come straight from the database.
        main_spin_act_otros.invalidate();
        main_spin_act_otros.setAdapter(null);
        main_spin_act_otros.setAdapter(spinnerArrayAdapter);
    }

    private void loadTiemposPerdidos() {
        String grupo = "";
        if(useGrupo){
            grupo = GrupoMaquina;
        }

        DBHelper dbhelper = new DBHelper(getApplicationContext());
        // Same as loadActiviades for lost-time entries; they feed the TP spinner whose selection
        // onClickBtnTPOtros reads.
        List<String> tiemposPerdidosList = dbhelper.getTiemposPerdidos(grupo);
        dbhelper.close();

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tiemposPerdidosList);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        main_spin_tp_otros.invalidate();
        main_spin_tp_otros.setAdapter(null);
        main_spin_tp_otros.setAdapter(spinnerArrayAdapter);
    }

    private void askSettings() {

        final Dialog dialog = new Dialog(this);

        // requestWindowFeature must come before setContentView; the window is then pinned to the
        // top of the screen without dimming what lies behind it.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.settings);
        dialog.setTitle("Maquina...");
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.TOP ;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);

        // Stored for getTerminalConfig, which fills configServer, configEquipo and configPingTime
        // from the server reply.
        currentDialog = dialog;

        final EditText configServer = dialog.findViewById(R.id.configServer);
        final EditText configEquipo = dialog.findViewById(R.id.configEquipo);
        final EditText configPIN = dialog.findViewById(R.id.configPIN);
        final EditText configPingTime = dialog.findViewById(R.id.configPingTime);
        final EditText configClockTime = dialog.findViewById(R.id.configClockTime);
        final Button btnSync = dialog.findViewById(R.id.btnSync);
        TextView txtTerminal = dialog.findViewById(R.id.txtTerminal);

        txtTerminal.setText(TerminalId);
        configServer.setText(Server);
        configPIN.setText(AdminPIN);
        configPingTime.setText(String.valueOf(Utils.configPingTime));
        configClockTime.setText(String.valueOf(Utils.configClockTime));
        configEquipo.setText(CodigoMaquina);

        btnSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String valuePattern = configServer.getText().toString();

                // Only a string that Android's WEB_URL pattern accepts is stored in Server before
                // the terminal-config request starts; anything else keeps the old Server and shows
                // a toast.
                if(android.util.Patterns.WEB_URL.matcher(valuePattern).matches()){
                    Server = configServer.getText().toString();
                    new getTerminalConfig().execute();
                }else{
                    Toast.makeText(Main.this, "Servidor inválido.", Toast.LENGTH_LONG).show();
                }

            }
        });

        Button btnOk = dialog.findViewById(R.id.configbtnOk);
        Button btnCancel = dialog.findViewById(R.id.configbtnCancel);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every check runs and marks its own field, so the operator sees all errors at
                // once; err only records that at least one failed.
                int err = 0;

                configServer.setError(null);
                configPIN.setError(null);
                configPingTime.setError(null);
                configClockTime.setError(null);

                if(configServer.getText().toString().equals("")){
                    configServer.setError("Requerido"); err =1;
                }
                if(configPIN.getText().toString().equals("")){
                    configPIN.setError("Requerido");
                    err =1;
                }
                if (configPingTime.getText().toString().equals("")) {
                    configPingTime.setError("Requerido"); err =1;
                } else{
                    try{
                        int t = Integer.parseInt(configPingTime.getText().toString());

                        // The ping period must parse as an integer of at least 30 seconds; 29 is
                        // rejected, and 30 is accepted but getPrefs turns a stored 30 into 300 on
                        // the next load.
                        if(t < 30){
                            configPingTime.setError("Debe ser mayor a 30 segundos");
                            err =1;
                        }

                    }catch(Exception e){
                        configPingTime.setError("Numero inválido");
                        err =1;
                    }

                }
                if (configClockTime.getText().toString().equals("")) {
                    configClockTime.setError("Requerido"); err =1;
                }else{
                    try{
                        int t = Integer.parseInt(configClockTime.getText().toString());

                        // The clock period must be at least 5 seconds; the saved value becomes the
                        // clock loop's delay from its next repost.
                        if(t < 5){
                            configClockTime.setError("Debe ser mayor a 5 segundos");
                            err =1;
                        }

                    }catch(Exception e){
                        configClockTime.setError("Numero inválido");
                        err =1;
                    }
                }

                // The machine code must exist in the local machine table; GrupoMaquina is taken
                // from it even if another field fails, before err is checked.
                Maquina maquina = myDB.getMaquina(configEquipo.getText().toString());
                if(maquina == null){
                    configEquipo.setError("Maquina no existe");
                    err = 1;
                }else{
                    GrupoMaquina = maquina.idGrupo;
                }

                // Globals change only when every field passed; the parseInt calls below cannot
                // fail because the same strings parsed in the checks above.
                if(err == 0) {
                    CodigoMaquina = configEquipo.getText().toString();
                    Server = configServer.getText().toString();
                    AdminPIN = configPIN.getText().toString();
                    Utils.configClockTime = Integer.parseInt(configClockTime.getText().toString());
                    Utils.configPingTime = Integer.parseInt(configPingTime.getText().toString());
                    // ClientId is set to a fixed value here, overwriting what getTerminalConfig
                    // stored; the drawer label then shows ClientName alone, without the terminal
                    // id getPrefs adds.
                    ClientId = "IPG";
                    navClientId.setText(ClientName);
                    // Persists all settings together with the current shift state in one write.
                    setPrefs();
                    dialog.dismiss();
                }

            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    private void iniTurno() {

        // Builds the shift-start form; the dialog object is created before the machine check, so
        // with no machine the method returns after a toast and the dialog is never shown.
        final SimpleDateFormat mFormatter = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.edit_turno);
        dialog.setTitle("Inicio Turno...");
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.TOP ;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);

        final EditText initxtOperador = dialog.findViewById(R.id.initxtOperador);
        final EditText iniLote = dialog.findViewById(R.id.initxtOS);
        final TextView iniFecha = dialog.findViewById(R.id.iniFecha);
        final TextView iniHora = dialog.findViewById(R.id.iniHora);
        final Spinner iniHour = dialog.findViewById(R.id.ddIniHour);
        final EditText iniHoraMotor = dialog.findViewById(R.id.iniHoraMotor);
        final Button btnOk = dialog.findViewById(R.id.inibtnOk);
        final Button btnCancel = dialog.findViewById(R.id.inibtnCancel);


        final TextView lblHoraMotor2 = dialog.findViewById(R.id.inilblHoraMotor2);
        final EditText iniHoraMotor2 = dialog.findViewById(R.id.iniHoraMotor2);
        final EditText iniFrente = dialog.findViewById(R.id.iniFrente);
        final TextView lblHour = dialog.findViewById(R.id.lblIniHour);

        if(CurrentMaquina == null){
            Toast.makeText(getApplicationContext(), "Debe de ingresar una maquina, antes de iniciar turno", Toast.LENGTH_LONG).show();
            return;
        }
        // Produce is read as label[,kind]: with a comma the first part is the label, a second part
        // containing TEXT gives an upper-case text field and anything else a decimal field, with
        // an empty tag meaning optional. Without a comma the whole string is the label, the field
        // is decimal and tag R marks it required. E.g. Units,TEXT gives label Units, text input,
        // optional.
        if(!CurrentMaquina.Produce.equals("")){
            String[] tp = CurrentMaquina.Produce.split(",");
            if (tp.length > 1){
                lblHoraMotor2.setText(tp[0]);
                lblHoraMotor2.setVisibility(View.VISIBLE);
                iniHoraMotor2.setVisibility(View.VISIBLE);
                iniHoraMotor2.setText(Produce);
                if(tp[1].toUpperCase().contains("TEXT")){
                    // Only the input type is set, and the OK handler compares getInputType with
                    // TYPE_NUMBER_FLAG_DECIMAL to decide whether the numeric check applies, so
                    // both places must stay in step.
                    iniHoraMotor2.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                }else{
                    iniHoraMotor2.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
                }
                iniHoraMotor2.setTag("");
            }else{
                lblHoraMotor2.setText(CurrentMaquina.Produce);
                lblHoraMotor2.setVisibility(View.VISIBLE);
                iniHoraMotor2.setVisibility(View.VISIBLE);
                iniHoraMotor2.setText(Produce);
                iniHoraMotor2.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
                iniHoraMotor2.setTag("R");
            }
        }
        else{
            lblHoraMotor2.setVisibility(View.GONE);
            iniHoraMotor2.setVisibility(View.GONE);
        }
        // Prefilled from the machine record; the edited value becomes Frente when the shift
        // starts.
        iniFrente.setText(CurrentMaquina.Frente);

        // The empty first entry forces an explicit choice, which OK enforces; the chosen label is
        // only sent inside the INI notes.
        String[] turnos = {"",  "Dia 06:00 ", "Noche 18:00"};
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, turnos);
        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(R.layout.spinner_item);
        // attaching data adapter to spinner
        iniHour.setAdapter(dataAdapter);

        // Operator, lot and last motor reading are offered as defaults from the saved state; a
        // zero reading leaves the field blank.
        if(!Operador.equals(""))
            initxtOperador.setText(Operador);
        if(!Lote.equals(""))
            iniLote.setText(Lote);
        if(CurrentMotorCounter > 0){
            iniHoraMotor.setText(String.valueOf(CurrentMotorCounter));
        }

        // Prefilled with the current date and time in the dd/MM/yyyy and HH:mm forms that the OK
        // handler joins and parses.
        CurrentTime  = new Date();
        iniFecha.setText(mFormatter.format(CurrentTime));
        iniHora.setText(sdf.format(CurrentTime));


        iniFecha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Calendar myCalendar = Calendar.getInstance();
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
                    // The picker opens at the date already in the field, parsed with the same
                    // pattern it is written in; a parse failure only logs.
                    Date today = sdf.parse(iniFecha.getText().toString());
                    myCalendar.setTime(today);

                    BottomSheetDatePickerDialog datePickerDialog = BottomSheetDatePickerDialog.newInstance(null,
                            myCalendar.get(Calendar.YEAR),
                            myCalendar.get(Calendar.MONTH),
                            myCalendar.get(Calendar.DAY_OF_MONTH));

                    datePickerDialog.show(getSupportFragmentManager(), "Main");

                    datePickerDialog.setOnDateSetListener(new com.philliphsu.bottomsheetpickers.date.DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(com.philliphsu.bottomsheetpickers.date.DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
                            // Builds the chosen day on a fresh calendar and keeps only the
                            // formatted day, month and year.
                            Calendar cal  = new GregorianCalendar();
                            cal.set(Calendar.YEAR, year);
                            cal.set(Calendar.MONTH, monthOfYear);
                            cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
                            String cDate = sdf.format(cal.getTime());
                            iniFecha.setText(cDate);
                        }
                    });

                } catch (Exception e) {
                    Log.d(TAG, e.getMessage());
                }
            }
        });

        iniHora.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the date field, the time picker opens at the current time, not at the
                // time already in the field.
                Calendar myCalendar = Calendar.getInstance();

                GridTimePickerDialog timePickerDialog = GridTimePickerDialog.newInstance(
                        null,
                        myCalendar.get(Calendar.HOUR_OF_DAY),
                        myCalendar.get(Calendar.MINUTE),
                        false);
                timePickerDialog.show(getSupportFragmentManager(), "Main");


                timePickerDialog.setOnTimeSetListener(new com.philliphsu.bottomsheetpickers.time.BottomSheetTimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(ViewGroup viewGroup, int hour, int minute) {
                        // Only hour and minute are set on today's calendar, and only HH:mm is
                        // kept.
                        Calendar cal  = new GregorianCalendar();
                        cal.set(Calendar.HOUR_OF_DAY, hour);
                        cal.set(Calendar.MINUTE, minute);
                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
                        String cTime = sdf.format(cal.getTime());
                        iniHora.setText(cTime);
                    }
                });
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.O)
            @Override
            public void onClick(View view) {
                int err = 0;
                SimpleDateFormat mFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);

                if (initxtOperador.getText().toString().equals("")) {
                    initxtOperador.setError(getString(R.string.required));
                    err = 1;
                }
                // The lot must exist in the local items table under type LOTE, not just be
                // non-empty.
                if (iniLote.getText().toString().equals("")) {
                    iniLote.setError(getString(R.string.required));
                    err = 1;
                }else{
                    //validar Item
                    if(myDB.getItem("LOTE", iniLote.getText().toString()) == null){
                        iniLote.setError("LOTE NO EXISTE");
                        err = 1;
                    }
                }

                // The starting reading must be decimal and above zero; ValidarMaxHoras later
                // measures the shift against it.
                if (iniHoraMotor.getText().toString().equals("")) {
                    iniHoraMotor.setError(getString(R.string.required));
                    err = 1;
                }else if(!isDecimal(iniHoraMotor.getText().toString())){
                    iniHoraMotor.setError(getString(R.string.invalidValue));
                    err = 1;
                }else{
                    if(Double.parseDouble(iniHoraMotor.getText().toString()) <= 0){
                        iniHoraMotor.setError(getString(R.string.invalidValue));
                        err = 1;
                    }
                }

                // Produce is cleared first and refilled only when the field is visible, so a
                // machine without a produce setting sends an empty value.
                Produce = "";
                if(iniHoraMotor2.getVisibility() == View.VISIBLE) {
                    // The empty check applies only to fields tagged R, and the numeric check only
                    // to fields set to decimal input, so a text field skips the numeric check.
                    if(iniHoraMotor2.getText().toString().equals("") && iniHoraMotor2.getTag().toString().equals("R")) {
                        iniHoraMotor2.setError(getString(R.string.required));
                        err = 1;
                    }else if(!isDecimal(iniHoraMotor2.getText().toString()) && iniHoraMotor2.getInputType() == InputType.TYPE_NUMBER_FLAG_DECIMAL){
                        iniHoraMotor2.setError(getString(R.string.invalidValue));
                        err = 1;
                    }
                    Produce = iniHoraMotor2.getText().toString();
                }

                if(!iniHour.getSelectedItem().toString().equals("")){
                    TextView errorText = (TextView)iniHour.getSelectedView();
                    errorText.setText("");
                    errorText.setError(null);
                    lblHour.setError(null);
                }else{
                    Toast.makeText(getApplicationContext(), "Debe de seleccionar el turno", Toast.LENGTH_LONG).show();
                    err = 1;
                }


                // Joins both fields into dd/MM/yyyy HH:mm; a start later than now, or text that
                // fails to parse, is rejected.
                if (!ValidarFechaHora(iniFecha.getText().toString() + " " + iniHora.getText().toString())) {
                    Toast.makeText(getApplicationContext(), "NO puede seleccionar una fecha/hora mayor a la actual", Toast.LENGTH_LONG).show();
                    err = 1;
                }

                if(err == 0){
                    String fecha = iniFecha.getText().toString() + " " + iniHora.getText().toString();
                    try{
                        // Becomes the lower bound for later event times and the base for
                        // ValidarMaxHoras.
                        FechaInicioTurno = mFormatter.parse(fecha);
                    }catch (Exception e){
                        Log.d(TAG,e.getMessage());
                    }
                    txtOperador.setText(initxtOperador.getText().toString());
                    txtLote.setText(iniLote.getText().toString());
                    CurrentMotorCounter = Double.parseDouble(iniHoraMotor.getText().toString());
                    // Kept separately as the reading at shift start; ValidarMaxHoras subtracts it
                    // from the final reading.
                    Utils.iniHoraMotor = CurrentMotorCounter;
                    txtHoraMotor.setText(String.valueOf(CurrentMotorCounter));

                    Operador = txtOperador.getText().toString();
                    Lote = txtLote.getText().toString();
                    Frente = iniFrente.getText().toString();
                    // From here the clock tick writes the totals and the back key refuses to leave
                    // the screen.
                    isActive = true;
                    mainCurrentAction.setText(getString(R.string.waiting));
                    myDB.updateMaquinaMotor(CodigoMaquina, CurrentMotorCounter, 0f);

                    ///init hora motor guardarlo
                    ReportToServer(CodigoMaquina, fecha, Lote, Operador, "INI", "","", iniHoraMotor.getText().toString() , "", "", "Inicio Turno: " + iniHour.getSelectedItem().toString(), Produce);
                    // setPrefs runs after ReportToServer so the start time, type and code that
                    // call just set are saved together with isActive and FechaInicioTurno.
                    setPrefs();
                    dialog.dismiss();

                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // Pins the dialog to the top centre with a 5-pixel offset on both axes.
        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        wmlp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        wmlp.x = 5;
        wmlp.y = 5;
        dialog.getWindow().setAttributes(wmlp);
        dialog.show();
    }

    private void finTurno() {

        // Without a machine there is nothing to close, so the call returns silently.
        if(CurrentMaquina == null){
            return;
        }

        final SimpleDateFormat mFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
        final Dialog dialog = new Dialog(this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.fin_turno);
        dialog.setTitle("Final Turno...");
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.TOP ;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);

        final TextView finTitle = dialog.findViewById(R.id.finTitle);
        final TextView fintxtOperador = dialog.findViewById(R.id.fintxtOperador);
        final TextView fintxtOS = dialog.findViewById(R.id.fintxtOS);
        final TextView fintxtHora = dialog.findViewById(R.id.fintxtHora);
        final EditText finHoraMotor = dialog.findViewById(R.id.finHoraMotor);
        final Button btnOk = dialog.findViewById(R.id.finbtnOk);
        final Button btnCancel = dialog.findViewById(R.id.finbtnCancel);

        TextView lblProduce = dialog.findViewById(R.id.diaACTlblProduce);
        final EditText finHoraMotor2 = dialog.findViewById(R.id.finACTProduce);
        final TextView finACTlblConsume = dialog.findViewById(R.id.finACTlblConsume);
        final CheckBox finchkAccept = dialog.findViewById(R.id.finchkAccept);

        // The title shows when the shift started, formatted from FechaInicioTurno.
        finTitle.setText(getString(R.string.finTurnoInicio , mFormatter.format(FechaInicioTurno)));

        // Same label[,kind] Produce handling as the shift-start form, applied to the closing
        // produce field.
        if(!CurrentMaquina.Produce.equals("")){
            String[] tp = CurrentMaquina.Produce.split(",");

            if (tp.length > 1){
                lblProduce.setText(tp[0]);
                lblProduce.setVisibility(View.VISIBLE);
                finHoraMotor2.setVisibility(View.VISIBLE);
                finHoraMotor2.setText(Produce);

                if(tp[1].toUpperCase().contains("TEXT")){
                    finHoraMotor2.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                }else{
                    finHoraMotor2.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
                }
                finHoraMotor2.setTag("");
            }else{
                lblProduce.setText(CurrentMaquina.Produce);
                lblProduce.setVisibility(View.VISIBLE);
                finHoraMotor2.setVisibility(View.VISIBLE);
                finHoraMotor2.setText(Produce);
                finHoraMotor2.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
                finHoraMotor2.setTag("R");
            }
        }
        else{
            lblProduce.setVisibility(View.GONE);
            finHoraMotor2.setVisibility(View.GONE);
        }

        if(!Operador.equals(""))
            fintxtOperador.setText(getString(R.string.operador, Operador));
        if(!Lote.equals(""))
            fintxtOS.setText(getString(R.string.lote, Lote));
        // The previous reading goes into the label and the field starts at 0.0, so the operator
        // has to type the final reading; 0.0 itself fails the greater-than-zero check.
        if(CurrentMotorCounter > 0){
            finACTlblConsume.setText(String.format(Locale.US,"Hora Motor: (Anterior: %.1f)", CurrentMotorCounter));
            finHoraMotor.setText("0.0");
        }

        // The closing time defaults to now in dd/MM/yyyy HH:mm, the pattern the OK handler parses
        // for ValidarMaxHoras.
        CurrentTime  = new Date();
        fintxtHora.setText(mFormatter.format(CurrentTime));

        fintxtHora.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // Chains the platform date picker into a time picker on one calendar seeded
                    // from the field, so the date chosen first is kept when the time is set.
                    final Calendar myCalendar = Calendar.getInstance();
                    Date today = mFormatter.parse(fintxtHora.getText().toString());
                    myCalendar.setTime(today);

                    new DatePickerDialog(Main.this, new DatePickerDialog.OnDateSetListener() {
                        public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {
                            myCalendar.set(selectedyear, selectedmonth, selectedday);
                            TimePickerDialog mTimePicker;
                            mTimePicker = new TimePickerDialog(Main.this, new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                                    myCalendar.set(Calendar.HOUR_OF_DAY, selectedHour);
                                    myCalendar.set(Calendar.MINUTE, selectedMinute);
                                    Log.v(TAG, "The choosen one " + myCalendar.getTime());
                                    fintxtHora.setText(mFormatter.format(myCalendar.getTime()));

                                }
                            }, myCalendar.get(Calendar.HOUR_OF_DAY), myCalendar.get(Calendar.MINUTE), false);
                            mTimePicker.show();

                        }
                    }, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH)).show();

                } catch (Exception e) {
                    Log.d(TAG, e.getMessage());
                }
            }
        });

        // Lists locally stored events so they can be corrected before closing; editEvent receives
        // this dialog's title and consume label so an edited INI event can refresh them.
        eventListView = dialog.findViewById(R.id.eventsList);
        ArrayList<cEvento> ar  = myDB.getEvents();
        eventsAdapter=new eventCustomAdapter(this, ar);
        eventListView.setAdapter(eventsAdapter);
        eventListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final cEvento evento = ((eventCustomAdapter)eventListView.getAdapter()).getItem(position);
                //enviar a actualizar el registro
                AlertDialog.Builder  builder = new AlertDialog.Builder(Main.this);
                builder.setTitle("Edición de Evento");
                builder.setMessage(evento.getEventDescription() + "\n¿Esta seguro que desea EDITAR este evento?");
                builder.setPositiveButton("SI", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Editing happens in a separate dialog while this one stays open behind
                        // it.
                        editEvent(evento, finTitle , finACTlblConsume);
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                       dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.O)
            @Override
            public void onClick(View view) {
                int err = 0;
                SimpleDateFormat mFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);

                if (fintxtOperador.getText().toString().equals("")) {
                    fintxtOperador.setError(getString(R.string.required));
                    err = 1;
                }
                if (fintxtOS.getText().toString().equals("")) {
                    fintxtOS.setError(getString(R.string.required));
                    err = 1;
                }

                // The final reading must be positive, not below the last recorded reading, and
                // within the shift-length check of ValidarMaxHoras.
                if (finHoraMotor.getText().toString().equals("")) {
                    finHoraMotor.setError(getString(R.string.required));
                    err = 1;
                }else if(!isDecimal(finHoraMotor.getText().toString())){
                    finHoraMotor.setError("Valor invalido");
                    err = 1;
                }else{
                    if(Double.parseDouble(finHoraMotor.getText().toString()) <= 0){
                        finHoraMotor.setError(getString(R.string.invalidValue));
                        err = 1;
                    }else if(Double.parseDouble(finHoraMotor.getText().toString()) < CurrentMotorCounter){
                        finHoraMotor.setError(getString(R.string.invalidValue));
                        err = 1;
                    }else{
                        //validar horas máximas.
                        try {
                            // A closing time that fails to parse, or a null FechaInicioTurno that
                            // makes ValidarMaxHoras throw, lands in the catch below and marks the
                            // time field.
                            Date fecha = mFormatter.parse(fintxtHora.getText().toString());
                            if(!ValidarMaxHoras(Double.parseDouble(finHoraMotor.getText().toString()), fecha)){
                                finHoraMotor.setError("La diferencia de horas (Inicio Dia, final de Dia), es mayor que la cantidad de horas del turno.");
                                err = 1;
                            }
                        } catch (Exception e) {
                            fintxtHora.setError("Fecha final es invalida");
                            err = 1;
                        }
                    }
                }
                Produce = "";
                if(finHoraMotor2.getVisibility() == View.VISIBLE) {
                    finHoraMotor2.setError(null);
                    if(finHoraMotor2.getText().toString().equals("") && finHoraMotor2.getTag().toString().equals("R")) {
                        finHoraMotor2.setError(getString(R.string.required));
                        err = 1;
                    }else if(!isDecimal(finHoraMotor2.getText().toString()) && finHoraMotor2.getInputType() == InputType.TYPE_NUMBER_FLAG_DECIMAL){
                        finHoraMotor2.setError(getString(R.string.invalidValue));
                        err = 1;
                    }
                    Produce = finHoraMotor2.getText().toString();
                }
                Calendar myCalendar = Calendar.getInstance();

                if(err == 0){

                    // Even with every field valid, nothing happens until the confirmation box is
                    // ticked.
                    if(finchkAccept.isChecked()){
                        CurrentMotorCounter = Double.parseDouble(finHoraMotor.getText().toString());
                        String fecha = fintxtHora.getText().toString();

                        // Totals restart at zero for the next shift; the FIN event still carries
                        // the shift's lot and operator.
                        isActive = false;
                        TotalHours = 0;
                        TotalTP = 0;
                        myDB.updateMaquinaMotor(CodigoMaquina, CurrentMotorCounter, 0f);
                        // ReportToServer sets CurrentTimeStart to now for the FIN event; it is
                        // cleared again below so the clock and ping loops go idle.
                        ReportToServer(CodigoMaquina, fecha, Lote, Operador, "FIN", "", "", String.valueOf(CurrentMotorCounter), "", "", "Final Turno.", Produce);

                        try { //Delete old data in DB
                            if (myCalendar == null) {
                                myCalendar = Calendar.getInstance();
                            }
                            // Deletes local events older than daysToDelete days: with 7 the
                            // calendar moves back seven days and that moment, formatted with
                            // formatyyyyMMddHHmmss, is the cutoff. A failure only logs.
                            myCalendar.add(Calendar.DAY_OF_MONTH, daysToDelete * -1);
                            SimpleDateFormat sdf = new SimpleDateFormat(formatyyyyMMddHHmmss, Locale.US);
                            myDB.deleteEvents(sdf.format(myCalendar.getTime()));

                        } catch (Exception ex) {
                            Log.e(TAG, "no logro eliminar data vieja");
                        }

                        CurrentTimeStart = null;
                        mainCurrentAction.setText(R.string.inicioTurno);
                        // With CurrentTimeStart null, the date formatting inside setPrefs throws
                        // and its catch stores an empty start time, which getPrefs reads back as
                        // no running action.
                        setPrefs();

                        dialog.dismiss();
                    }else{
                        Toast.makeText(getApplicationContext(), "Debe de aceptar que la información esta correcta, para poder dar FIN DE TURNO", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        wmlp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        wmlp.x = 5;
        wmlp.y = 5;
        dialog.getWindow().setAttributes(wmlp);
        dialog.show();
    }

    /**
     * Opens an editor for one stored event; on OK it deletes the local row and resends the event
     * as a CHG message, which sendDataToServer stores again as a new row.
     */
    private void editEvent(final cEvento evento, TextView eTitulo , TextView eMotor){

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.edit_event);
        dialog.setTitle("Edición de Evento");

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.TOP ;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);

        LinearLayout editMainLayout = dialog.findViewById(R.id.editMainLayout);

        final EditText edttxtOperador = dialog.findViewById(R.id.edttxtOperador);
        final EditText edttxtOS = dialog.findViewById(R.id.edttxtOS);
        final TextView edtACTFechaHora = dialog.findViewById(R.id.edtACTFechaHora);
        final TextView edtACTHoraHora = dialog.findViewById(R.id.edtACTHoraHora);
        final EditText edtACTHoraMotor = dialog.findViewById(R.id.edtACTHoraMotor);

        final TextView lblProduce = dialog.findViewById(R.id.edtACTlblProduce);
        final EditText edtACTProduce = dialog.findViewById(R.id.edtACTProduce);

        LinearLayout lyTP = dialog.findViewById(R.id.edtlyTP);
        LinearLayout lyAct = dialog.findViewById(R.id.edtlyAct);
        Spinner edtACT_spin_act = dialog.findViewById(R.id.edtACT_spin_act);
        Spinner edtTP_spin_act = dialog.findViewById(R.id.edtTP_spin_act);

        TextView edtACTlblTitle = dialog.findViewById(R.id.edtACTlblTitle);
        TextView edtTPlblTitle = dialog.findViewById(R.id.edtTPlblTitle);

        final Button btnOk = dialog.findViewById(R.id.edtbtnOk);
        final Button btnCancel = dialog.findViewById(R.id.edtbtnCancel);

        LinearLayout lyWarningINI = dialog.findViewById(R.id.lyWarningINI);

        // The produce field follows the same label[,kind] rule and is prefilled from the global
        // Produce; its edited value is not read back, since setNewValues keeps evento.Produce1.
        if(!CurrentMaquina.Produce.equals("")){
            String[] tp = CurrentMaquina.Produce.split(",");
            if (tp.length > 1){
                lblProduce.setText(tp[0]);
                lblProduce.setVisibility(View.VISIBLE);
                edtACTProduce.setVisibility(View.VISIBLE);
                edtACTProduce.setText(Produce);
                edtACTProduce.setTag("");
                if(tp[1].toUpperCase().contains("TEXT")){
                    edtACTProduce.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                }else{
                    edtACTProduce.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
                }
            }else{
                lblProduce.setText(CurrentMaquina.Produce);
                lblProduce.setVisibility(View.VISIBLE);
                edtACTProduce.setVisibility(View.VISIBLE);
                edtACTProduce.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
                edtACTProduce.setText(Produce);
                edtACTProduce.setTag("R");
            }
        }
        else{
            lblProduce.setVisibility(View.GONE);
            edtACTProduce.setVisibility(View.GONE);
        }

        // Fechahora is split by position: the first ten characters as the date and everything from
        // index 11 as the time, which fits yyyy/MM/dd HH:mm, the pattern this dialog's pickers and
        // OK handler use.
        edtACTFechaHora.setText(evento.Fechahora.substring(0, 10));
        edtACTHoraHora.setText(evento.Fechahora.substring(11));
        edtACTHoraMotor.setText(evento.HoraMotor.toString());
        edttxtOperador.setText(evento.Operador);
        // The lot field is filled from Ubicacion, the column the lot slot of a record is stored
        // in.
        edttxtOS.setText(evento.Ubicacion);

        editMainLayout.setBackgroundResource(R.drawable.btn_style_border);

        // Tipo picks the form: ACT and TP get a spinner sharing the main screen's adapter with the
        // stored description preselected, INI shows a warning panel, and other types get neither.
        switch(evento.Tipo) {
            case "ACT":
                edtACTlblTitle.setText(getString(R.string.totalActividad, evento.getDescripcion()));
                lyAct.setVisibility(View.VISIBLE);
                edtACT_spin_act.setAdapter(main_spin_act_otros.getAdapter());
                editMainLayout.setBackgroundResource(R.color.colorAct);
                try {
                    // If the description cannot be selected the failure only logs and the spinner
                    // stays on its first entry.
                    edtACT_spin_act.setSelection(((ArrayAdapter)edtACT_spin_act.getAdapter()).getPosition(evento.getDescripcion()));
                }catch(Exception e){
                    Log.d(TAG, e.getMessage());
                }
                break;
            case "TP":
                lyTP.setVisibility(View.VISIBLE);
                edtTPlblTitle.setText(getString(R.string.totalTiempoPerdido, evento.getDescripcion()));
                edtTP_spin_act.setAdapter(main_spin_tp_otros.getAdapter());
                editMainLayout.setBackgroundResource(R.color.colorTP);
                try {
                    edtTP_spin_act.setSelection(((ArrayAdapter)edtTP_spin_act.getAdapter()).getPosition(evento.getDescripcion()));
                }catch(Exception e){
                    Log.d("Informes", e.getMessage());
                }
                break;
            case "INI":
                lyWarningINI.setVisibility(View.VISIBLE);
                break;
        }

        edtACTFechaHora.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    Calendar myCalendar = Calendar.getInstance();
                    // This dialog uses yyyy/MM/dd, unlike the dd/MM/yyyy of the entry dialogs, to
                    // match the stored Fechahora.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
                    Date today = sdf.parse(edtACTFechaHora.getText().toString());
                    myCalendar.setTime(today);

                    BottomSheetDatePickerDialog datePickerDialog = BottomSheetDatePickerDialog.newInstance(null,
                            myCalendar.get(Calendar.YEAR),
                            myCalendar.get(Calendar.MONTH),
                            myCalendar.get(Calendar.DAY_OF_MONTH));

                    datePickerDialog.show(getSupportFragmentManager(), "Main");

                    datePickerDialog.setOnDateSetListener(new com.philliphsu.bottomsheetpickers.date.DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(com.philliphsu.bottomsheetpickers.date.DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
                            Calendar cal  = new GregorianCalendar();
                            cal.set(Calendar.YEAR, year);
                            cal.set(Calendar.MONTH, monthOfYear);
                            cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
                            String cDate = sdf.format(cal.getTime());
                            edtACTFechaHora.setText(cDate);
                        }
                    });

                } catch (Exception e) {
                    Log.d(TAG, e.getMessage());
                }
            }
        });

        edtACTHoraHora.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Calendar myCalendar = Calendar.getInstance();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
                    Date today = sdf.parse(edtACTFechaHora.getText().toString() + " " + edtACTHoraHora.getText().toString());
                    myCalendar.setTime(today);

                    GridTimePickerDialog timePickerDialog = GridTimePickerDialog.newInstance(
                            null,
                            myCalendar.get(Calendar.HOUR_OF_DAY),
                            myCalendar.get(Calendar.MINUTE),
                            false);
                    timePickerDialog.show(getSupportFragmentManager(), "Main");

                    timePickerDialog.setOnTimeSetListener(new com.philliphsu.bottomsheetpickers.time.BottomSheetTimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(ViewGroup viewGroup, int hour, int minute) {
                            Calendar cal  = new GregorianCalendar();
                            cal.set(Calendar.HOUR_OF_DAY, hour);
                            cal.set(Calendar.MINUTE, minute);
                            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
                            String cTime = sdf.format(cal.getTime());
                            edtACTHoraHora.setText(cTime);
                        }
                    });

                } catch (Exception e) {
                    Log.d(TAG, e.getMessage());
                }
            }
        });


        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String codigo = "";
                String fecha = edtACTFechaHora.getText().toString() + " " + edtACTHoraHora.getText().toString() ;
                String s = "";

                if (evento.Tipo.equals("TP")) {
                    s = edtTP_spin_act.getSelectedItem().toString();
                    // Spinner entries look like code : text; splitting on a colon with any
                    // surrounding spaces turns 12 : Falla into code 12. INI and other types keep
                    // an empty code.
                    String[] cod = s.split("\\s*:\\s*");
                    if (cod.length > 0){
                        codigo = cod[0].trim();
                    }

                }
                else if(evento.Tipo.equals("ACT")){
                    s = edtACT_spin_act.getSelectedItem().toString();
                    String[] cod = s.split("\\s*:\\s*");
                    if (cod.length > 0){
                        codigo = cod[0].trim();
                    }
                }
                String operador = edttxtOperador.getText().toString();
                String OS = edttxtOS.getText().toString();


                int err = 0;
                edtACTHoraMotor.setError(null);
                //validation hora motor
                if (edtACTHoraMotor.getText().toString().equals("")) {
                    edtACTHoraMotor.setError(getString(R.string.required));
                    err = 1;
                } else if (!isDecimal(edtACTHoraMotor.getText().toString())) {
                    edtACTHoraMotor.setError(getString(R.string.invalidValue));
                    err = 1;
                } else {
                    // The not-below-previous check is skipped when no reading is known yet and for
                    // INI events, whose reading may lie below the current one.
                    if (CurrentMotorCounter > 0) {
                        if(!(evento.Tipo.equals("INI"))) { //si es Inicio ya se valido
                            if (Double.parseDouble(edtACTHoraMotor.getText().toString()) < CurrentMotorCounter) {
                                edtACTHoraMotor.setError("No puede ingresar un valor menor al anterior");
                                err = 1;
                            }
                        }
                    }
                }
                //validation fecha hora
                try {
                    // The time must not be in the future and, except for INI, not before the shift
                    // start.
                    SimpleDateFormat mFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
                    Date dFecha = mFormatter.parse(fecha);
                    if(!ValidarFechaHora(dFecha)){
                        err = 1;
                        edtACTFechaHora.setError("Fecha/Hora no puede ser mayor a la actual.");
                    }else {
                        if(!ValidarFechaHoraIniTurno(dFecha) && !evento.Tipo.equals("INI")) {
                            err = 1;
                            edtACTFechaHora.setError("Fecha/Hora no puede ser menor a la del inicio de turno.");
                        }
                    }
                } catch (Exception e) {
                    edtACTFechaHora.setError("Fecha Invalida");
                }

                //Validacion OS
                edttxtOS.setError(null);
                if(edttxtOS.getText().toString().equals("")){
                    edttxtOS.setError("Debe ser ingresado.");
                    err = 1;
                }else{
                    //validar Item
                    if(myDB.getItem("LOTE", edttxtOS.getText().toString()) == null){
                        edttxtOS.setError("LOTE NO EXISTE");
                        err = 1;
                    }
                }

                //Validacion Operador
                edttxtOperador.setError(null);
                if(edttxtOperador.getText().toString().equals("")){
                    edttxtOperador.setError("Debe ser ingresado.");
                    err = 1;
                }


                //OK -- Enviar actualización
                if (err == 0) {

                    // Editing INI moves the shift start and its reading through UpdateMaquina,
                    // then refreshes the closing dialog's title and previous-reading label.
                    if(evento.Tipo.equals("INI")){ //si es un INI Edit
                        try{
                            SimpleDateFormat mFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
                            Date dFecha = mFormatter.parse(fecha);
                            UpdateMaquina(CurrentMaquina, edtACTHoraMotor.getText().toString(), dFecha);

                            eTitulo.setText(getString(R.string.finTurnoInicio, fecha));
                            eMotor.setText(String.format("Hora Motor: (Anterior: %.1f)", CurrentMotorCounter));

                        }catch(Exception e){
                            Log.d(TAG, e.getMessage());
                        }
                    }

                    // Applies the edited code, time, operator, lot and reading to the event,
                    // keeping its original Produce1; getServerMessage on the event then builds the
                    // record that is sent.
                    evento.setNewValues(codigo, fecha, operador, OS, Double.parseDouble(edtACTHoraMotor.getText().toString()), evento.Produce1);
                    // The old local row is removed first; sendDataToServer inserts the resent
                    // record as a new row, so the list keeps one copy.
                    myDB.deleteEvent(evento.idEvento);
                    ReportToServer(evento.getServerMessage());

                    dialog.dismiss();
                }
            }
        });


        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });



        dialog.show();

    }

    /**
     * Applies an edited shift start: sets the current reading and FechaInicioTurno, writes the
     * reading to the machine row under its CodigoUsuario, and persists both.
     */
    private void UpdateMaquina(Maquina maquina, String HoraMotor, Date fechaInicio) {

        CurrentMotorCounter = Double.parseDouble(HoraMotor);
        FechaInicioTurno = fechaInicio;

        myDB.updateMaquinaMotor(maquina.CodigoUsuario, CurrentMotorCounter, 0f);

        setPrefs();

    }

    private void ConfirmFinTurno() {


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Fin Turno");

        View viewInflated = getLayoutInflater().inflate(R.layout.fin_turno_confirm, null);

        builder.setView(viewInflated);
        final EditText input = viewInflated.findViewById(R.id.input);
        builder.setView(viewInflated);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }
    private void CierreTurno(){

    }

    /**
     * Dialog for machine, operator, lot, motor reading and front, opened at startup by
     * loadSettings and from the drawer or header labels; confirming it selects the machine,
     * rebuilds action buttons and spinners, and persists everything.
     */
    private void askMaquina() {

        final Dialog dialog = new Dialog(this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dia_maquina);
        dialog.setTitle("Maquina...");
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.TOP ;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);

        final EditText diatxtMaquina = dialog.findViewById(R.id.diatxtMaquina);
        // With a saved machine code the dialog is prefilled and the machine looked up at once, so
        // CurrentMaquina is set and the produce row configured even if the operator only cancels.
        if(!CodigoMaquina.equals("")) {
            diatxtMaquina.setText(CodigoMaquina);
            txtMaquina.setText(CodigoMaquina);
            Maquina m = myDB.getMaquina(txtMaquina.getText().toString());
            if(m == null){
                diatxtMaquina.setError("Esta maquina NO EXISTE");
            }else{
                CurrentMaquina = m;
                if(!m.Produce.equals("")){
                    String[] tp = m.Produce.split(",");
                    if (tp.length > 1){
                        dialog.findViewById(R.id.diaHora2).setVisibility(View.VISIBLE);
                        ((TextView) dialog.findViewById(R.id.dialblHoraMotor2)).setText(tp[0]);
                        ((EditText) dialog.findViewById(R.id.diatxtHoraMotor2)).setText(Produce);
                        dialog.findViewById(R.id.diatxtHoraMotor2).setTag("");
                        if(tp[1].toUpperCase().contains("TEXT")){
                            ((EditText) dialog.findViewById(R.id.diatxtHoraMotor2)).setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                        }else{
                            ((EditText) dialog.findViewById(R.id.diatxtHoraMotor2)).setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        }
                    }else{
                        dialog.findViewById(R.id.diaHora2).setVisibility(View.VISIBLE);
                        ((TextView) dialog.findViewById(R.id.dialblHoraMotor2)).setText(m.Produce);
                        ((EditText) dialog.findViewById(R.id.diatxtHoraMotor2)).setText(Produce);
                        ((EditText) dialog.findViewById(R.id.diatxtHoraMotor2)).setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        dialog.findViewById(R.id.diatxtHoraMotor2).setTag("R");
                    }
                }else{
                    // Without a produce setting the row is made INVISIBLE, keeping its space; OK
                    // skips produce validation because it checks for VISIBLE.
                    dialog.findViewById(R.id.diaHora2).setVisibility(View.INVISIBLE);
                }
            }
        }
        // The machine cannot be changed while a shift is open.
        diatxtMaquina.setEnabled(!isActive);

        // Validates as soon as the field loses focus so the produce row matches the typed machine
        // before OK; a known machine also becomes CurrentMaquina at this point.
        diatxtMaquina.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // validate the machine when the field loses focus
                if(!hasFocus){
                    if(!diatxtMaquina.getText().toString().equals("")){
                        Maquina m = myDB.getMaquina(diatxtMaquina.getText().toString());
                        if(m == null){
                            diatxtMaquina.setError("Esta maquina NO EXISTE");
                        }else{
                            CurrentMaquina = m;
                            if(!m.Produce.equals("")){
                                String[] tp = m.Produce.split(",");
                                if (tp.length > 1){
                                    dialog.findViewById(R.id.diaHora2).setVisibility(View.VISIBLE);
                                    ((TextView) dialog.findViewById(R.id.dialblHoraMotor2)).setText(tp[0]);
                                    ((EditText) dialog.findViewById(R.id.diatxtHoraMotor2)).setText(Produce);
                                    if(tp[1].toUpperCase().contains("TEXT")){
                                        ((EditText) dialog.findViewById(R.id.diatxtHoraMotor2)).setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                                    }else{
                                        ((EditText) dialog.findViewById(R.id.diatxtHoraMotor2)).setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
                                    }

                                    dialog.findViewById(R.id.diatxtHoraMotor2).setTag("");
                                }else{
                                    dialog.findViewById(R.id.diaHora2).setVisibility(View.VISIBLE);
                                    ((EditText) dialog.findViewById(R.id.diatxtHoraMotor2)).setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
                                    ((TextView) dialog.findViewById(R.id.dialblHoraMotor2)).setText(m.Produce);
                                    ((EditText) dialog.findViewById(R.id.diatxtHoraMotor2)).setText(Produce);
                                    dialog.findViewById(R.id.diatxtHoraMotor2).setTag("R");
                                }
                            }else{
                                dialog.findViewById(R.id.diaHora2).setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                }
            }
        });


        final EditText diatxtOperador = dialog.findViewById(R.id.diatxtOperador);
        if(!Operador.equals("")) {
            diatxtOperador.setText(Operador);
            txtOperador.setText(Operador);
        }
        final EditText diatxtLote = dialog.findViewById(R.id.diatxtLote);
        if(!Lote.equals("")) {
            diatxtLote.setText(Lote);
            txtLote.setText(Lote);
        }

        // Early lot check on focus loss; it only marks the field, and OK repeats the check.
        diatxtLote.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    if(!diatxtLote.getText().toString().equals("")){
                        //validar Item
                        if(myDB.getItem("LOTE", diatxtLote.getText().toString()) == null){
                            diatxtLote.setError("LOTE NO EXISTE");
                        }
                    }
                }
            }
        });


        final EditText diatxtHoraMotor = dialog.findViewById(R.id.diatxtHoraMotor);
        // The last known reading is shown in both the dialog and the main screen; zero leaves both
        // untouched.
        if(CurrentMotorCounter > 0){
            diatxtHoraMotor.setText(String.valueOf(CurrentMotorCounter));
            txtHoraMotor.setText(String.valueOf(CurrentMotorCounter));
        }

        final EditText diatxtFrente = dialog.findViewById(R.id.diatxtFrente); diatxtFrente.setText(Frente);

        Button diabtnOk = dialog.findViewById(R.id.diabtnOk);
        diabtnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fields are looked up again inside the handler; they are the same views as the
                // final locals above.
                int err = 0;
                Maquina m = null;
                EditText diatxtMaquina = dialog.findViewById(R.id.diatxtMaquina);
                EditText diatxtOperador = dialog.findViewById(R.id.diatxtOperador);
                EditText diatxtLote = dialog.findViewById(R.id.diatxtLote);
                EditText diatxtHoraMotor = dialog.findViewById(R.id.diatxtHoraMotor);
                EditText diatxtHoraMotor2 = dialog.findViewById(R.id.diatxtHoraMotor2);
                EditText diatxtFrente = dialog.findViewById(R.id.diatxtFrente);


                // An unknown machine also clears CurrentMaquina, so askTP and askActividad return
                // early until a valid machine is confirmed.
                if(diatxtMaquina.getText().toString().equals("")){
                    diatxtMaquina.setError(getString(R.string.required));
                    err=1;
                }else{
                    m = myDB.getMaquina(diatxtMaquina.getText().toString());
                    if(m == null){
                        diatxtMaquina.setError("Esta maquina NO EXISTE");
                        err = 1;
                        CurrentMaquina = null;
                    }else{
                        CurrentMaquina = m;
                    }
                }

                if(diatxtOperador.getText().toString().equals("")){
                    diatxtOperador.setError(getString(R.string.required));
                    err=1;
                }
                if(diatxtLote.getText().toString().equals("")){
                    diatxtLote.setError(getString(R.string.required));
                    err = 1;
                }else{
                    //validar Item
                    if(myDB.getItem("LOTE", diatxtLote.getText().toString()) == null){
                        diatxtLote.setError("LOTE NO EXISTE");
                        err = 1;
                    }
                }

                // Here the reading only needs to be decimal; zero is accepted, unlike at shift
                // start and end.
                if(diatxtHoraMotor.getText().toString().equals("")){
                    diatxtHoraMotor.setError(getString(R.string.required));
                    err = 1;
                }else
                if(!isDecimal(diatxtHoraMotor.getText().toString())){
                    diatxtHoraMotor.setError(getString(R.string.invalidValue));
                    err = 1;
                }
                Produce = "";
                if(dialog.findViewById(R.id.diaHora2).getVisibility() == View.VISIBLE) {
                    if(diatxtHoraMotor2.getText().toString().equals("") && diatxtHoraMotor2.getTag().toString().equals("R")) {
                        diatxtHoraMotor2.setError(getString(R.string.required));
                        err = 1;
                    }else if(!isDecimal(diatxtHoraMotor2.getText().toString()) && diatxtHoraMotor2.getInputType() == InputType.TYPE_NUMBER_FLAG_DECIMAL){
                        diatxtHoraMotor2.setError(getString(R.string.invalidValue));
                        err = 1;
                    }
                    Produce = diatxtHoraMotor2.getText().toString();
                }

                // m is non-null whenever err is 0, because an empty or unknown machine sets err.
                if(err == 0) {
                    txtMaquina.setText(diatxtMaquina.getText().toString());
                    txtMaquinaDes.setText(m.Descripcion);
                    txtOperador.setText(diatxtOperador.getText().toString());
                    txtLote.setText(diatxtLote.getText().toString());
                    CurrentMotorCounter = Double.parseDouble(diatxtHoraMotor.getText().toString());
                    txtHoraMotor.setText(String.valueOf(CurrentMotorCounter));

                    CodigoMaquina = txtMaquina.getText().toString();
                    GrupoMaquina  = m.idGrupo;
                    MaquinaDescripcion = m.Descripcion;
                    Operador = txtOperador.getText().toString();
                    Lote = txtLote.getText().toString();
                    Frente = diatxtFrente.getText().toString();
                    setPrefs();

                    //Cargar Acciones predefinidas
                    setAcciones(GrupoMaquina);
                    // Preceded by setAcciones, which loads AccionesACT and AccionesTP; until that
                    // has run, askTP and askActividad return without a dialog.
                    loadActiviades();
                    loadTiemposPerdidos();
                    // Redraws reading, start time and current action label from the restored
                    // state.
                    RefreshCounters();

                    dialog.dismiss();
                }
            }
        });

        Button diabtnCancel = dialog.findViewById(R.id.diabtnCancel);
        diabtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel still rebuilds the buttons and spinners for the current group, so the
                // screen is populated even when the startup dialog is dismissed.
                setAcciones(GrupoMaquina);
                loadActiviades();
                loadTiemposPerdidos();

                dialog.dismiss();
            }
        });

        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        wmlp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        wmlp.x = 5;   //x position
        wmlp.y = 5;
        dialog.getWindow().setAttributes(wmlp);

        dialog.show();
    }
    //endregion

    //region Ask TP/ACT
    private void askTP(String Codigo, String Descripcion){

        // Opens the lost-time form. A non-empty code comes from a preset button or the Otros
        // spinner and hides the form's spinner; an empty code, as from a charger disconnect, shows
        // a spinner of all lost-time entries.
        if(txtMaquina.getText().toString().equals("")){
            mainCurrentAction.setText(R.string.seleccioneMaquina);
            return;
        }


        // AccionesTP is set by setAcciones after a machine is confirmed; before that the request
        // is dropped silently.
        if(AccionesTP == null || CurrentMaquina == null){
            return;
        }


        final SimpleDateFormat mFormatter = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
        Dialog dialog = new Dialog(this);
        dialog.setCancelable(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dia_tiempoperdido);
        dialog.setTitle("Detalle Tiempo Perdido...");
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.TOP ;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);

        TextView diaTPFechaHora = dialog.findViewById(R.id.diaTPFechaHora);
        TextView diaTPHoraHora = dialog.findViewById(R.id.diaTPHoraHora);
        EditText diaTPHoraMotor = dialog.findViewById(R.id.diaTPHoraMotor);
        EditText diaTPtxtNotas = dialog.findViewById(R.id.diaTPtxtNotas);
        Spinner diaTPSpin = dialog.findViewById(R.id.diaTP_spin_act);
        TextView diaTP_lblConsume = dialog.findViewById(R.id.diaTPlblConsume);

        TextView lblProduce = dialog.findViewById(R.id.diaTPlblProduce);
        EditText diaTPtxtProduce = dialog.findViewById(R.id.diaTPtxtProduce);

        TextView diaTPlblTitle = dialog.findViewById(R.id.diaTPlblTitle);
        diaTPlblTitle.setText("Tiempo Perdido: " + Descripcion);
        // Shows the machine's Consume text as this form's consume label.
        diaTP_lblConsume.setText(CurrentMaquina.Consume);
        if(!CurrentMaquina.Produce.equals("")){
            String[] tp = CurrentMaquina.Produce.split(",");
            if (tp.length > 1){
                lblProduce.setText(tp[0]);
                lblProduce.setVisibility(View.VISIBLE);
                diaTPtxtProduce.setVisibility(View.VISIBLE);
                diaTPtxtProduce.setText(Produce);

                if(tp[1].toUpperCase().contains("TEXT")){
                    diaTPtxtProduce.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                }else{
                    diaTPtxtProduce.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
                }
                diaTPtxtProduce.setTag("");
            }else{
                lblProduce.setText(CurrentMaquina.Produce);
                lblProduce.setVisibility(View.VISIBLE);
                diaTPtxtProduce.setVisibility(View.VISIBLE);

                diaTPtxtProduce.setText(Produce);
                diaTPtxtProduce.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
                diaTPtxtProduce.setTag("R");
            }
        }
        else{
            lblProduce.setText("");
            lblProduce.setVisibility(View.GONE);
            diaTPtxtProduce.setVisibility(View.GONE);
        }
        //region ÚltimoCódigo

        CurrentTime  = new Date();
        diaTPFechaHora.setText(mFormatter.format(CurrentTime));
        diaTPHoraHora.setText(sdf.format(CurrentTime));
        diaTPHoraMotor.setText(String.valueOf(CurrentMotorCounter));

        if(Codigo.equals("")) {
            DBHelper dbhelper = new DBHelper(getApplicationContext());
            List<String> tiemposPerdidosList = dbhelper.getTiemposPerdidos(GrupoMaquina);

            // Group presets are inserted at position 0 one at a time, so they end up reversed
            // ahead of the database entries: presets A, B, C give C, B, A, then the list.
            for (int i = 0; i < AccionesTP.size(); i++) {
                item s = AccionesTP.get(i);
                tiemposPerdidosList.add(0, s.Code + ": " + s.Descripcion);
            }

            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, tiemposPerdidosList);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
            diaTPSpin.setAdapter(spinnerArrayAdapter);
            dbhelper.close();
            diaTPSpin.setVisibility(View.VISIBLE);
        }else{
            diaTPSpin.setVisibility(View.GONE);
        }
        //endregion

        Button diabtnOk = dialog.findViewById(R.id.diaTPbtnOk);
        diabtnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                String fecha = diaTPFechaHora.getText().toString() + " " + diaTPHoraHora.getText().toString() ;
                String codigo = "";
                String descripcion = "";
                int err = 0;

                if (Codigo.equals("")) {
                    String s = diaTPSpin.getSelectedItem().toString();
                    String[] parts = s.split("\\s*:\\s*");

                    // Splits the chosen entry on its colon: 12 : Falla gives code 12 and
                    // description Falla.
                    codigo = parts[0].trim();
                    descripcion = parts[1].trim();
                }else{
                    codigo = Codigo;
                    descripcion = Descripcion;
                }

                diaTPHoraMotor.setError(null);
                diaTPFechaHora.setError(null);

                //HoraMotor
                if (diaTPHoraMotor.getText().toString().equals("")) {
                    diaTPHoraMotor.setError(getString(R.string.required));
                    err = 1;
                } else if (!isDecimal(diaTPHoraMotor.getText().toString())) {
                    diaTPHoraMotor.setError(getString(R.string.invalidValue));
                    err = 1;
                } else {
                    // Readings may not go below the last reported one; with no reading yet (0) any
                    // value passes.
                    if (CurrentMotorCounter > 0){
                        if (Double.parseDouble(diaTPHoraMotor.getText().toString()) < CurrentMotorCounter) {
                            diaTPHoraMotor.setError("No puede ingresar un valor menor al anterior");
                            err = 1;
                        }
                    }
                }
                //Hora
                if(!ValidarFechaHora(fecha)){
                    err = 1;
                    diaTPFechaHora.setError("Fecha/Hora no puede ser mayor a la actual.");
                }else {
                    // The time must be at or before now and at or after the shift start; with
                    // FechaInicioTurno null any past time passes.
                    if(!ValidarFechaHoraIniTurno(fecha)) {
                        err = 1;
                        diaTPFechaHora.setError("Fecha/Hora no puede ser menor a la del inicio de turno.");
                    }
                }


                // Here only the numeric check applies; the R tag is not consulted.
                Produce = ""; //reset Produce
                if(diaTPtxtProduce.getVisibility() == View.VISIBLE) {

                    if (!isDecimal(diaTPtxtProduce.getText().toString()) && diaTPtxtProduce.getInputType() == InputType.TYPE_NUMBER_FLAG_DECIMAL) {
                        diaTPtxtProduce.setError(getString(R.string.invalidValue));
                        err = 1;
                    } else {
                        diaTPtxtProduce.setError(null);
                        Produce = diaTPtxtProduce.getText().toString();
                    }
                }

                // A TP event ends the running action: ReportToServer restarts the timer, switches
                // the footer to the TP colour and sends the event.
                if (err == 0) {
                    ReportToServer(CodigoMaquina, fecha, Lote, Operador, "TP", codigo, descripcion, diaTPHoraMotor.getText().toString(), "", "", diaTPtxtNotas.getText().toString(),Produce);
                    dialog.dismiss();
                }

            }
        });

        Button diabtnCancel = dialog.findViewById(R.id.diaTPbtnCancel);
        diabtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling is reported too, as CANCELTP; it carries the global Produce as it
                // stands, and ReportToServer leaves the running action unchanged.
                try{
                    String fecha = diaTPFechaHora.getText().toString() + " " + diaTPHoraHora.getText().toString() ;
                    ReportToServer(CodigoMaquina, fecha, Lote, Operador, "CANCELTP", "", "", diaTPHoraMotor.getText().toString(), "", "", diaTPtxtNotas.getText().toString(),Produce);

                }catch(Exception e){
                    Log.d(TAG, e.getMessage());
                }
                dialog.dismiss();
            }
        });

        diaTPFechaHora.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The pickers open at the current date and time, not at the values already in the
                // fields.
                Calendar myCalendar = Calendar.getInstance();

                BottomSheetDatePickerDialog datePickerDialog = BottomSheetDatePickerDialog.newInstance(null,
                        myCalendar.get(Calendar.YEAR),
                        myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH));

                datePickerDialog.show(getSupportFragmentManager(), "Main");

                datePickerDialog.setOnDateSetListener(new com.philliphsu.bottomsheetpickers.date.DatePickerDialog.OnDateSetListener() {
                                                          @Override
                                                          public void onDateSet(com.philliphsu.bottomsheetpickers.date.DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
                                                              Calendar cal  = new GregorianCalendar();
                                                              cal.set(Calendar.YEAR, year);
                                                              cal.set(Calendar.MONTH, monthOfYear);
                                                              cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                                                              SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
                                                              String cDate = sdf.format(cal.getTime());
                                                              diaTPFechaHora.setText(cDate);
                                                          }
                                                      }
                );
            }
        });

        diaTPHoraHora.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar myCalendar = Calendar.getInstance();

                GridTimePickerDialog timePickerDialog = GridTimePickerDialog.newInstance(
                        null,
                        myCalendar.get(Calendar.HOUR_OF_DAY),
                        myCalendar.get(Calendar.MINUTE),
                        false);
                timePickerDialog.show(getSupportFragmentManager(), "Main");


                timePickerDialog.setOnTimeSetListener(new com.philliphsu.bottomsheetpickers.time.BottomSheetTimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(ViewGroup viewGroup, int hour, int minute) {
                        Calendar cal  = new GregorianCalendar();
                        cal.set(Calendar.HOUR_OF_DAY, hour);
                        cal.set(Calendar.MINUTE, minute);
                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
                        String cTime = sdf.format(cal.getTime());
                        diaTPHoraHora.setText(cTime);
                    }
                });
            }
        });


        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        wmlp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        wmlp.x = 5;   //x position
        wmlp.y = 5;
        dialog.getWindow().setGravity(Gravity.TOP);
        dialog.show();
    }

    private void askActividad(String Codigo, String Descripcion){

        // Same guards, spinner building, validation and cancel reporting as askTP, with ACT and
        // CANCELACT as the types and the activity presets and tables.
        if(txtMaquina.getText().toString().equals("")){
            mainCurrentAction.setText(R.string.seleccioneMaquina);
            return;
        }

        if(AccionesACT == null || CurrentMaquina == null){
            return;
        }

        final SimpleDateFormat mFormatter = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);

        Dialog dialog = new Dialog(this);

        // Window attributes are changed before requestWindowFeature here; requestWindowFeature
        // still precedes setContentView, which is the order the platform requires.
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.TOP ;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);
        dialog.setCancelable(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dia_actividad);
        dialog.setTitle("Detalle Actividad...");



        TextView diaACTFechaHora  = dialog.findViewById(R.id.diaACTFechaHora);
        TextView diaACTHoraHora   = dialog.findViewById(R.id.diaACTHoraHora);
        EditText diaACTHoraMotor  = dialog.findViewById(R.id.diaACTHoraMotor);
        EditText diaACTtxtNotas   = dialog.findViewById(R.id.diaACTtxtNotas);




        Spinner diaACTSpinAct = dialog.findViewById(R.id.diaACT_spin_act);

        TextView diaACTlblConsume = dialog.findViewById(R.id.diaACTlblConsume);

        TextView lblProduce = dialog.findViewById(R.id.diaACTlblProduce);
        EditText diaACTProduce = dialog.findViewById(R.id.diaACTProduce);


        if(Codigo.equals("")){
            //Cargar desde DB
            DBHelper dbhelper = new DBHelper(getApplicationContext());
            List<String> actividadesList = dbhelper.getActividades(GrupoMaquina);

            // Presets are inserted at the head one by one, so they appear in reverse order before
            // the database entries.
            for(int i=0; i < AccionesACT.size(); i++){
                item s = AccionesACT.get(i);
                actividadesList.add(0, s.Code + ": " + s.Descripcion);
            }

            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, actividadesList);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            diaACTSpinAct.invalidate();
            diaACTSpinAct.setAdapter(spinnerArrayAdapter);

            dbhelper.close();
            diaACTSpinAct.setVisibility(View.VISIBLE);
        }else{
            diaACTSpinAct.setVisibility(View.GONE);
        }


        ((TextView) dialog.findViewById(R.id.diaACTlblTitle)).setText("Actividad: " + Descripcion);
        diaACTlblConsume.setText(CurrentMaquina.Consume);
        if(!CurrentMaquina.Produce.equals("")){
            String[] tp = CurrentMaquina.Produce.split(",");
            if (tp.length > 1){
                lblProduce.setText(tp[0]);
                lblProduce.setVisibility(View.VISIBLE);
                diaACTProduce.setVisibility(View.VISIBLE);
                diaACTProduce.setText(Produce);
                if(tp[1].toUpperCase().contains("TEXT")){
                    diaACTProduce.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                }else{
                    diaACTProduce.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
                }
                diaACTProduce.setTag("");
            }else{
                lblProduce.setText(CurrentMaquina.Produce);
                lblProduce.setVisibility(View.VISIBLE);
                diaACTProduce.setVisibility(View.VISIBLE);
                diaACTProduce.setText(Produce);
                diaACTProduce.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
                diaACTProduce.setTag("R");
            }
        }
        else{
            lblProduce.setText("");
            lblProduce.setVisibility(View.GONE);
            diaACTProduce.setVisibility(View.GONE);
        }
        //region ÚltimoCódigo

        CurrentTime  = new Date();
        diaACTFechaHora.setText(mFormatter.format(CurrentTime));
        diaACTHoraHora.setText(sdf.format(CurrentTime));
        diaACTHoraMotor.setText(String.valueOf(CurrentMotorCounter));


        //endregion

        Button diabtnOk = dialog.findViewById(R.id.diaACTbtnOk);
        diabtnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String fecha = diaACTFechaHora.getText().toString() + " " + diaACTHoraHora.getText().toString();
                String codigo = "";
                String descripcion = "";
                int err = 0;

                if (Codigo.equals("")) {
                    String s = diaACTSpinAct.getSelectedItem().toString();
                    String[] parts = s.split("\\s*:\\s*");

                    codigo = parts[0].trim();
                    descripcion = parts[1].trim();
                }else{
                    codigo = Codigo;
                    descripcion = Descripcion;
                }

                diaACTHoraMotor.setError(null);
                diaACTFechaHora.setError(null);

                //HoraMotor
                if (diaACTHoraMotor.getText().toString().equals("")) {
                    diaACTHoraMotor.setError(getString(R.string.required));
                    err = 1;
                } else if (!isDecimal(diaACTHoraMotor.getText().toString())) {
                    diaACTHoraMotor.setError(getString(R.string.invalidValue));
                    err = 1;
                } else {
                    if (CurrentMotorCounter > 0){
                        if (Double.parseDouble(diaACTHoraMotor.getText().toString()) < CurrentMotorCounter) {
                            diaACTHoraMotor.setError("No puede ingresar un valor menor al anterior");
                            err = 1;
                        }
                    }
                }
                //Hora
                if(!ValidarFechaHora(fecha)){
                    err = 1;
                    diaACTFechaHora.setError("Fecha/Hora no puede ser mayor a la actual.");
                }else {
                    if(!ValidarFechaHoraIniTurno(fecha)) {
                        err = 1;
                        diaACTFechaHora.setError("Fecha/Hora no puede ser menor a la del inicio de turno.");
                    }
                }


                Produce = ""; //reset
                if(diaACTProduce.getVisibility() == View.VISIBLE) {

                    if (!isDecimal(diaACTProduce.getText().toString()) && diaACTProduce.getInputType() == InputType.TYPE_NUMBER_FLAG_DECIMAL) {
                        diaACTProduce.setError(getString(R.string.invalidValue));
                        err = 1;
                    } else {
                        diaACTProduce.setError(null);
                        Produce = diaACTProduce.getText().toString();
                    }
                }

                // An ACT event restarts the timer and switches the footer to the activity colour.
                if (err == 0) {
                    ReportToServer(CodigoMaquina, fecha, Lote, Operador, "ACT", codigo, descripcion, diaACTHoraMotor.getText().toString(), "", "", diaACTtxtNotas.getText().toString(),Produce);
                    dialog.dismiss();
                }
            }
        });

        Button diabtnCancel = dialog.findViewById(R.id.diaACTbtnCancel);
        diabtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    String fecha = diaACTFechaHora.getText().toString() + " " + diaACTHoraHora.getText().toString() ;
                    ReportToServer(CodigoMaquina, fecha, Lote, Operador, "CANCELACT", "", "" ,diaACTHoraMotor.getText().toString(), "", "", diaACTtxtNotas.getText().toString(), Produce);
                }catch(Exception e){
                    Log.d(TAG, e.getMessage());
                }
                dialog.dismiss();
            }
        });

        diaACTFechaHora.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                Calendar myCalendar = Calendar.getInstance();

                BottomSheetDatePickerDialog datePickerDialog = BottomSheetDatePickerDialog.newInstance(null,
                        myCalendar.get(Calendar.YEAR),
                        myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH));

                datePickerDialog.show(getSupportFragmentManager(), "Main");

                datePickerDialog.setOnDateSetListener(new com.philliphsu.bottomsheetpickers.date.DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(com.philliphsu.bottomsheetpickers.date.DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
                        Calendar cal  = new GregorianCalendar();
                        cal.set(Calendar.YEAR, year);
                        cal.set(Calendar.MONTH, monthOfYear);
                        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
                        String cDate = sdf.format(cal.getTime());
                        diaACTFechaHora.setText(cDate);
                    }
                });
            }
        });

        diaACTHoraHora.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar myCalendar = Calendar.getInstance();

                GridTimePickerDialog timePickerDialog = GridTimePickerDialog.newInstance(
                        null,
                        myCalendar.get(Calendar.HOUR_OF_DAY),
                        myCalendar.get(Calendar.MINUTE),
                        false);
                timePickerDialog.show(getSupportFragmentManager(), "Main");


                timePickerDialog.setOnTimeSetListener(new com.philliphsu.bottomsheetpickers.time.BottomSheetTimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(ViewGroup viewGroup, int hour, int minute) {
                        Calendar cal  = new GregorianCalendar();
                        cal.set(Calendar.HOUR_OF_DAY, hour);
                        cal.set(Calendar.MINUTE, minute);
                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
                        String cTime = sdf.format(cal.getTime());
                        diaACTHoraHora.setText(cTime);
                    }
                });
            }
        });



        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        wmlp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        wmlp.x = 5;   //x position
        wmlp.y = 5;
        dialog.getWindow().setGravity(Gravity.TOP);
        dialog.show();
    }

    /**
     * Handler for the preset activity buttons: setAcciones put the action code in the tag and the
     * label in the text, and both are forwarded only while a shift is open.
     */
    public void onClickBtnAct(View v){
        if(isActive) {
            askActividad(v.getTag().toString(), ((Button) v).getText().toString());
        }else{
            Toast.makeText(getApplicationContext(), R.string.turnInit, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same as onClickBtnAct for the preset lost-time buttons.
     */
    public void onClickBtnTP(View v){
        if(isActive) {
            askTP(v.getTag().toString(), ((Button) v).getText().toString());
        }else{
            Toast.makeText(getApplicationContext(), R.string.turnInit, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts an activity from the main Otros spinner; the code is the part before the colon and
     * the whole entry is passed as the description. An empty spinner makes getSelectedItem null,
     * and the catch turns that into an invalid-action toast.
     */
    public void onClickBtnACTOtros(View v){
        if(isActive){
            try {
                String s = main_spin_act_otros.getSelectedItem().toString();
                String[] parts = s.split("\\s*:\\s*");

                String codigo = parts[0].trim();

                askActividad(codigo, s);
            }catch(Exception e){
                Toast.makeText(getApplicationContext(), R.string.invalidAction, Toast.LENGTH_LONG).show();
            }

        }else{
            Toast.makeText(getApplicationContext(), R.string.turnInit, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same as onClickBtnACTOtros for the lost-time spinner.
     */
    public void onClickBtnTPOtros(View v){
        if(isActive) {
            try {
                String s = main_spin_tp_otros.getSelectedItem().toString();
                String[] parts = s.split("\\s*:\\s*");

                String codigo = parts[0].trim();

                askTP(codigo, s);
            }catch(Exception e){
                Toast.makeText(getApplicationContext(), R.string.invalidAction, Toast.LENGTH_LONG).show();
            }
        }else{
            Toast.makeText(getApplicationContext(), R.string.turnInit, Toast.LENGTH_LONG).show();
        }
    }
    //endregion

    //region LocationSetter and Prefs get/set
    private void getLocation() {

        try{
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            // An empty Criteria with enabledOnly false returns the best provider whether or not it
            // is currently enabled.
            String bestProvider = locationManager.getBestProvider(criteria, false);
            locationManager.getLastKnownLocation(bestProvider);

            // The listener keeps lat, lon and speed current; getServerMessage reads them for every
            // outgoing record.
            listener = new LocationListener() {
                public void onLocationChanged(Location location) {
                    lat = location.getLatitude();
                    lon = location.getLongitude();
                    speed = location.getSpeed();
                }

                //region Overrides
                public void onStatusChanged(String provider, int status, Bundle extras) {

                }

                public void onProviderEnabled(String provider) {
                }

                public void onProviderDisabled(String provider) {
                }
                //endregion
            };
            // Zero minimum time and distance request every update the provider produces.
            locationManager.requestLocationUpdates(bestProvider, 0,  0, listener);

            Location location = locationManager.getLastKnownLocation(bestProvider);

            // With no last known fix the values fall back to -1, -1 and 0 until the first update
            // arrives.
            try {
                lat = location.getLatitude();
                lon = location.getLongitude();
                speed = location.getSpeed();
            }catch(NullPointerException e){
                lat = -1.0;
                lon = -1.0;
                speed = 0.0;
            }

        }catch(SecurityException e){
            // Without location permission the calls throw SecurityException and the position keeps
            // its previous values.
            Log.d(TAG, e.getMessage());
        }
    }

    /**
     * Central path for shift and action events. Non-cancel types make the event the running
     * action: the timer restarts and type, code and reading are updated and saved. Every type is
     * then formatted into a record, sent as CHG, and followed by a backlog flush.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void ReportToServer(String Codigo, String Hora, String OS, String operador , String tipo, String codigoTMP, String descripcionTMP, String horaMotor, String area, String implementos, String notas, String produce){

        SimpleDateFormat mFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);

        // Cancel types (CANCELTP, CANCELACT) leave the running action, timer and reading as they
        // were.
        if (!tipo.contains("CANCEL")) {
            // The timer starts at submission time, not at the Hora the operator entered; Hora is
            // shown only until the next clock tick overwrites it.
            CurrentTimeStart = new Date();
            CurrentType = tipo;
            CurrentCode = codigoTMP;
            // horaMotor arrives already checked as decimal by each dialog, or built from a double
            // in finTurno.
            CurrentMotorCounter = Double.parseDouble(horaMotor);
            txtHoraMotor.setText(String.valueOf(CurrentMotorCounter));
            mainTimeStart.setText(Hora);
            mainTimeElapsed.setText("00:00");

            // An empty description, as for INI and FIN, keeps the previous label.
            if (!descripcionTMP.equals(""))
                mainCurrentAction.setText(descripcionTMP);

            // The footer colour separates TP from every other type; INI and FIN get the activity
            // colour.
            if (tipo.equals("TP")) {
                mainFooter.setBackgroundResource(R.color.colorTP);
                if(textColorAnim != null){
                    textColorAnim.cancel();
                }
            }
            else {
                mainFooter.setBackgroundResource(R.color.colorAct);
                if(textColorAnim != null){
                    textColorAnim.cancel();
                }
            }
            mainCurrentAction.setTextColor(Color.BLACK);

            // Writes only the action-related keys, leaving the rest as the last setPrefs stored
            // them; the start time uses yyyy/MM/dd HH:mm:ss, the pattern getPrefs parses.
            SharedPreferences sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putString("horamotor", String.valueOf(CurrentMotorCounter));
            editor.putFloat("totalHours", TotalHours);
            editor.putFloat("totalTP", TotalTP);
            editor.putString("horamotor2", produce);
            editor.putString("currentType", CurrentType);
            editor.putString("currentCode", CurrentCode);

            try{
                String oDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(CurrentTimeStart);
                editor.putString("currentTimeStart", oDate);
            }catch(Exception e){
                editor.putString("currentTimeStart", "");
            }
            editor.apply();
        }

        Date ldate;
        try{
            // Hora is expected as dd/MM/yyyy HH:mm; text that fails to parse is replaced by the
            // current time.
            ldate  = mFormatter.parse(Hora);
        }catch (Exception e){
            ldate = new Date();
        }
        String m = "";
        if (!tipo.contains("CANCEL")) {
            // Non-cancel records take the type from CurrentType, which was just set to tipo;
            // cancel records pass tipo explicitly because CurrentType still holds the running
            // action.
            m = getServerMessage(ldate, notas, produce);
        }else{
            m = getServerMessage(ldate, notas, produce, tipo);
        }


        new sendDataToServer().execute("CHG", m);

        // Each event also retries whatever is still in the unsent backlog.
        new sendBackData().execute();
    }
    /**
     * Sends a record built elsewhere, as editEvent does, without touching the running action or
     * flushing the backlog.
     */
    private void ReportToServer(String m){

        new sendDataToServer().execute("CHG", m);

    }

    /**
     * Builds the 19-field tilde-separated record: creation time, latitude, longitude, speed,
     * machine, event time, lot, operator, type, code, reading, fixed 0.00 and empty slots, notes,
     * a 0 state, produce, two more zeros and the front. No field may contain a tilde, since the
     * receiver splits on it and also strips spaces around each one.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private String getServerMessage(Date ldate, String notas, String produce){
        // CreadoEl is when the record was built; fechaHora is the event time the operator gave, at
        // minute precision.
        String CreadoEl = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(new Date());
        String fechaHora = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(ldate);

        // The fifteenth field, fixed at 0, lands in the Estado column when sendDataToServer stores
        // the record, which is how sendBackData later finds it as unsent.
        String m = CreadoEl + "~"
                + lat + "~"
                + lon + "~"
                + speed + "~"
                + CodigoMaquina + "~"
                + fechaHora + "~"
                + Lote + "~"
                + Operador + "~"
                + CurrentType + "~"
                + CurrentCode + "~"
                + CurrentMotorCounter + "~"
                + "0.00" + "~"
                + "" + "~"
                + notas  + "~"
                + "0" + "~"
                + produce + "~"
                + "0" + "~"
                + "0" + "~"
                + Frente;
        return m;
    }
    /**
     * Same record with the type slot taken from Tipo, used for CANCELTP and CANCELACT.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private String getServerMessage(Date ldate, String notas, String produce, String Tipo){
        String CreadoEl = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(new Date());
        String fechaHora = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(ldate);


        String m = CreadoEl + "~"
                + lat + "~"
                + lon + "~"
                + speed + "~"
                + CodigoMaquina + "~"
                + fechaHora + "~"
                + Lote + "~"
                + Operador + "~"
                + Tipo + "~"
                + CurrentCode + "~"
                + CurrentMotorCounter + "~"
                + "0.00" + "~"
                + "" + "~"
                + notas  + "~"
                + "0" + "~"
                + produce + "~"
                + "0" + "~"
                + "0" + "~"
                + Frente;



        return m;
    }

    /**
     * Restores settings and shift state saved by setPrefs and ReportToServer into the Utils
     * globals, then, for an active shift, reloads the machine group, buttons, spinners and
     * counters.
     */
    private void getPrefs() {

        SharedPreferences sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        CodigoMaquina = sharedpreferences.getString("maquina", "");
        GrupoMaquina = sharedpreferences.getString("grupoMaquina", "8");
        Operador = sharedpreferences.getString("operador", "");
        Lote = sharedpreferences.getString("lote","");
        Server = sharedpreferences.getString("server", "server.example/iMaquinaria");
        AdminPIN = sharedpreferences.getString("adminPin", "0000");
        configPingTime = sharedpreferences.getInt("pingTime",300);
        // A stored ping period of exactly 30 seconds is read back as 300; other values are kept.
        if (configPingTime == 30) {
            configPingTime = 300;
        }
        configClockTime = sharedpreferences.getInt("clockTime", 5);
        // Readings are stored as strings and parsed back to double.
        CurrentMotorCounter = Double.parseDouble(sharedpreferences.getString("horamotor", "0.0"));
        Produce = sharedpreferences.getString("horamotor2", "0");
        CurrentType = sharedpreferences.getString("currentType","");
        CurrentCode = sharedpreferences.getString("currentCode","");
        isActive = sharedpreferences.getBoolean("active", false);
        TotalHours = sharedpreferences.getFloat("totalHours", 0);
        TotalTP = sharedpreferences.getFloat("totalTP", 0);
        ClientId = sharedpreferences.getString("clientId", "<Desconocido>");
        ClientName = sharedpreferences.getString("clientName","");
        Frente = sharedpreferences.getString("frente","");
        iniHoraMotor = Double.parseDouble(sharedpreferences.getString("iniHoraMotor", "0.0"));

        // Dates use yyyy/MM/dd HH:mm:ss; an empty or unreadable value means no running action, or
        // below, no shift start.
        try{
            String s = sharedpreferences.getString("currentTimeStart","");
            if(!s.equals("")){
                CurrentTimeStart = sdf.parse(s);
            }else{
                CurrentTimeStart = null;
            }
        }catch(Exception e){
            CurrentTimeStart = null;
        }

        try{
            String s = sharedpreferences.getString("fechaInicioTurno","");
            if(!s.equals("")){
                FechaInicioTurno = sdf.parse(s);
            }else{
                FechaInicioTurno = null;
            }
        }catch(Exception e){
            FechaInicioTurno = null;
        }

        // The drawer header shows client name and terminal id.
        navClientId.setText(ClientName + " - " + TerminalId);

        if(isActive){ //Recuperar Datos para el nuevo Dia
            // The machine is looked up again so the group and preset buttons match the stored
            // code; if it is no longer in the local table nothing is reloaded.
            Maquina m = myDB.getMaquina(CodigoMaquina);
            if(m != null){
                GrupoMaquina = m.idGrupo;
                setAcciones(GrupoMaquina);
                loadActiviades();
                loadTiemposPerdidos();

                RefreshCounters();
            }
        }
    }

    /**
     * Writes the full state in one apply; the start dates are formatted in yyyy/MM/dd HH:mm:ss for
     * getPrefs.
     */
    private void setPrefs() {
        SharedPreferences sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString("maquina", CodigoMaquina);
        editor.putString("grupoMaquina", GrupoMaquina);
        editor.putString("operador", Operador);
        editor.putString("lote", Lote);
        editor.putString("server", Server);
        editor.putString("adminPin", AdminPIN);
        editor.putInt("pingTime", configPingTime);
        editor.putInt("clockTime", configClockTime);
        editor.putString("horamotor", String.valueOf(CurrentMotorCounter));
        editor.putString("horamotor2", Produce);
        editor.putString("currentType", CurrentType);
        editor.putString("currentCode", CurrentCode);
        editor.putBoolean("active", isActive);
        editor.putFloat("totalHours", TotalHours);
        editor.putFloat("totalTP", TotalTP);
        editor.putString("iniHoraMotor", String.valueOf(iniHoraMotor));
        editor.putString("clientId", ClientId);
        editor.putString("clientName", ClientName);
        editor.putString("frente", Frente);
        // With CurrentTimeStart null the first format call throws, the catch stores an empty start
        // time, and fechaInicioTurno keeps its previously saved value.
        try{
            String oDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(CurrentTimeStart);
            editor.putString("currentTimeStart", oDate);
            if(FechaInicioTurno != null) {
                oDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(FechaInicioTurno);
                editor.putString("fechaInicioTurno", oDate);
            }
        }catch(Exception e){
            editor.putString("currentTimeStart", "");
        }
        editor.apply();
    }

    /**
     * Single-key writers for a string and a float, each applied on its own edit.
     */
    private void setPrefs(String n, String v) {
        SharedPreferences sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(n, v);
        editor.apply();
    }

    private void setPrefs(String n, float v){
        SharedPreferences sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putFloat(n, v);
        editor.apply();
    }

    /**
     * Date writer using the same yyyy/MM/dd HH:mm:ss pattern as the full write, so getPrefs can
     * parse the value.
     */
    private void setPrefs(String n, Date v){
        SharedPreferences sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        String oDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(v);
        editor.putString(n, oDate);
        editor.apply();
    }
    //endregion

    //region Send/Receive data
    private class sendDataToServer extends AsyncTask<String, String, String> {

        ProgressDialog progDailog = new ProgressDialog(Main.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progDailog.setMessage("... Enviando datos ...");
            progDailog.setIndeterminate(false);
            progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDailog.setCancelable(true);
        }

        /**
         * params[0] is the tag, CHG or PING, and params[1] the tilde record from getServerMessage
         * or from an edited event.
         */
        @Override
        protected String doInBackground(String... params) {
            String retVo = "";
            long id = 0;
            String tipo = params[0];
            String retVo2;

            try {
                //Local copy DataBase - Es necesario
                String[] args = params[1].split("\\s*~\\s*");
                // The record is stored in tEventos before sending, so it survives a failed send
                // with Estado 0; these 16 names are the columns for the record's fields in order.
                String[] colsn = {"CreadoEl", "latitute", "longitude", "velocidad", "CodigoUsuario", "fechahora", "Ubicacion", "Operador", "tipo", "codigo", "HoraMotor", "Area", "Implementos", "Notas", "Estado", "Produce1"};

                // Pings are stored only when savePINGS is set; their rows are not marked sent
                // here, so sendBackData sends them later.
                if(tipo.equals("PING")){
                    if(savePINGS){
                        id = myDB.insert("tEventos", colsn,  args);
                    }else{
                        id = 0;
                    }
                }else{
                    id = myDB.insert("tEventos", colsn,  args);
                }

                // A failure in the insert or the send returns an empty result, leaving the row
                // unsent for sendBackData.
                retVo2 = wsSendData(TerminalId, params[0], params[1]);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                return retVo;
            }

            try {
                // A reply starting with OK marks the inserted row sent. Text after MSG: becomes
                // the result with an M prefix, so OK MSG:abc gives Mabc, which onPostExecute shows
                // in full as a message.
                if(retVo2.startsWith("OK")){
                    if(!tipo.equals("PING")) {
                        myDB.update("tEventos", "idEvento", String.valueOf(id), new String[]{"Estado"}, new String[]{"1"});
                    }

                    if(retVo2.contains("MSG:")) {
                        retVo = "M" + retVo2.substring(retVo2.indexOf("MSG:") + 4);
                    }else{
                        retVo = retVo2;
                    }
                }
            } catch (Exception e) {
                retVo = retVo2;
                Log.e(TAG, e.getMessage());
            }
            return retVo;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            if(progress.length > 0)
                progDailog.setMessage(progress[0]);
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String result) {
            if(progDailog != null)
                if(progDailog.isShowing())
                    progDailog.dismiss();

            // Any result starting with M opens a non-cancelable alert; other results, including
            // empty ones, show nothing.
            if (result.startsWith("M")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
                builder.setTitle("Mensaje");
                builder.setMessage(result);
                builder.setCancelable(false);
                builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.create().show();
            }
            //Refresh List View
            try {

                // Refreshes the finTurno event list when that dialog has been built; otherwise the
                // null view throws and the catch logs.
                ArrayList<cEvento> ar  = myDB.getEvents();
                eventsAdapter=new eventCustomAdapter(Main.this, ar);
                eventListView.setAdapter(eventsAdapter);

            }catch(Exception e){
                Log.d(TAG, e.getMessage());
            }

        }
    }

    private class sendBackData extends AsyncTask<String, String, String> {

        ProgressDialog progDailog  = new ProgressDialog(Main.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progDailog.setMessage("... Enviando datos ...");
            progDailog.setIndeterminate(false);
            progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDailog.setCancelable(true);
        }

        @Override
        protected String doInBackground(String... params) {
            String retVo = "";
            try {

                // Fetches stored records still in state 0 and sends them one by one as BACK;
                // myDB.EventsId is read at the same index to find each row id.
                ArrayList<String> aDatos   = myDB.getEvents("0");
                retVo = "DONE";
                String id;

                for (int i=0;i< aDatos.size();i++){
                    id = myDB.EventsId.get(i).toString();
                    retVo = wsSendData(TerminalId, "BACK", aDatos.get(i));

                    // Only an exact OK reply marks the row sent. Any other reply ends the loop by
                    // pushing i past the end and is returned for the toast; later rows wait for
                    // the next flush.
                    if(retVo.equals("OK")){
                        myDB.update("tEventos", "idEvento", id, new String[]{"Estado"}, new String[]{"1"});
                        retVo = "DONE";
                    }else {
                        i = aDatos.size() + 1;
                    }
                }

            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                retVo = "ERROR: " + e.getMessage();
            }
            return retVo;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            if(progress.length > 0)
                progDailog.setMessage(progress[0]);
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String result) {
            if(progDailog != null)
                if(progDailog.isShowing())
                    progDailog.dismiss();

            // DONE covers both an empty backlog and a fully sent one; anything else is shown
            // prefixed with ERROR.
            if(!result.equals("DONE")){
                Toast.makeText(getApplicationContext(), "ERROR " + result, Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Rebuilds the local reference tables from the server in a fixed order, one getTable call
     * each; the first failure aborts the rest, leaving tables already refreshed in place, and
     * onPostExecute reloads spinners and buttons only on success.
     */
    class getTableFromServer extends AsyncTask<String, String, String> {
        ProgressDialog progDailog  = new ProgressDialog(Main.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progDailog.setMessage("Refrescando Datos del servidor...");
            progDailog.setIndeterminate(false);
            progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDailog.setCancelable(true);
            progDailog.show();
        }

        // Stops the refresh at the first table that the server doesn't answer with "OK".
        private void getTable(String tableName, String query, String iQuery) throws Exception {
            // Each call passes the server-side SELECT and a local INSERT with one placeholder per
            // selected column; any reply other than OK becomes the exception message that
            // doInBackground logs.
            String result = wsGetTableZIP(tableName, query, iQuery);
            if(!result.equals("OK")) throw new Exception(result);
            Log.d(TAG, result);
        }

        @Override
        protected String doInBackground(String... params) {
            String retVo = "";
            String query = "";
            // escape quotes so the client id cannot break out of the SQL literal
            String clientId = ClientId == null ? null : ClientId.replace("'", "''");
            try {
                //region tEquipos
                publishProgress("Procesando Equipos");
                // Twelve columns in this order, with missing numbers and texts replaced by 0 or
                // empty on the server side, match the twelve placeholders of the insert.
                query = "SELECT CodigoUsuario, Descripcion, tEquipos.idGrupo, GrupoNombre, isnull(HoraMotor, 0) HoraMotor, isnull(HoraMotor2, 0) HoraMotor2, isnull(Consume, '') Consume, isnull(Consume2, '') Consume2, isnull(Produce, '') Produce, isnull(Produce2, '') Produce2, isnull(Produce3, '') Produce3, Frente   FROM tEquipos, tGrupos  WHERE tEquipos.idGrupo = tGrupos.idGrupo AND tEquipos.IdCliente = '" + clientId + "' ORDER BY CodigoUsuario";
                String iQuery = "INSERT INTO tEquipos VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

                getTable("tEquipos", query, iQuery);
                publishProgress("Equipos OK.");
                //endregion

                //region tItems
                publishProgress("Procesando Lotes");
                // Items carry a type; the shift, edit and machine dialogs look lots up under type
                // LOTE.
                query = "SELECT Tipo, Codigo, Descripcion, isnull(Otros1,''), isnull(Otros2,'') from tItems WHERE idCliente = '" + clientId + "'";
                iQuery = "INSERT INTO tItems VALUES (?, ?, ?, ?, ?)";
                getTable("tItems", query, iQuery);
                publishProgress("Lotes OK.");
                //endregion

                //region tActividades
                publishProgress("Procesando Actividades");
                query = "SELECT idActividad, NombreActividad, NombreCorto  FROM tActividades  WHERE idCliente = '" + clientId + "'  ORDER BY idActividad";
                iQuery  = "INSERT INTO tActividades VALUES (?, ?, ?)";
                getTable("tActividades", query, iQuery);
                publishProgress("Actividades OK.");
                //endregion

                //region tTiempoPerdido
                publishProgress("Procesando Tiempos Perdidos");
                query = "SELECT idTiempoPerdido, NombreTP, NombreCorto  FROM tTiempoPerdido  WHERE idCliente = '" + clientId + "'  ORDER BY idTiempoPerdido";
                iQuery = "INSERT INTO tTiempoPerdido VALUES (?, ?, ?)";
                getTable("tTiempoPerdido", query, iQuery);
                publishProgress("Tiempo Perdido OK.");
                //endregion

                //region tGrupoAcciones
                publishProgress("Procesando Acciones Predefinidas");
                // For each preset the code column takes idActividad for ACT rows and
                // idTiempoPerdido otherwise, ordered by type and position.
                query = "SELECT idGrupoAcciones, idGrupo, Tipo, Posicion,  iif(Tipo='ACT', idActividad, idTiempoPerdido) AccionCodigo,  Etiqueta AccionDescripcion  FROM  tGrupoAcciones  WHERE idGrupo in (SELECT idGrupo from tGrupos WHERE idCliente = '" + clientId + "') ORDER BY Tipo, Posicion";
                iQuery = "INSERT INTO tGrupoAcciones VALUES (?, ?, ?, ?, ?, ?)";
                getTable("tGrupoAcciones", query, iQuery);
                publishProgress("Acciones OK.");
                //endregion

                //region tGrupoActividad
                publishProgress("Procesando Actividades por Grupo");
                query = "SELECT idGrupoActividad, IdGrupo, idActividad  FROM  tGrupoActividad  WHERE Activo = 1 AND idGrupo in (SELECT idGrupo from tGrupos WHERE idCliente = '" + clientId + "') ORDER BY idGrupo, idActividad";
                iQuery = "INSERT INTO tGrupoActividad VALUES (?, ?, ?)";
                getTable("tGrupoActividad", query, iQuery);
                publishProgress("Actividades X grupo OK.");
                //endregion

                //region tGrupoTiempoPerdido
                publishProgress("Procesando Tiempo Perdido por Grupo");
                query = "SELECT idGrupoTiempoPerdido, IdGrupo, idTiempoPerdido  FROM  tGrupoTiempoPerdido  WHERE Activo = 1 AND idGrupo in (SELECT idGrupo from tGrupos WHERE idCliente = '" + clientId + "') ORDER BY idGrupo, idTiempoPerdido";
                iQuery = "INSERT INTO tGrupoTiempoPerdido VALUES (?, ?, ?)";
                getTable("tGrupoTiempoPerdido", query, iQuery);
                publishProgress("Tiempo Perdido X grupo OK.");
                //endregion

               retVo = "OK";

            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                // null, not an empty string, is what onPostExecute treats as failure.
                retVo = null;
            }
            return retVo;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            if(progress.length > 0)
                    progDailog.setMessage(progress[0]);
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String result) {
            if(progDailog != null)
            if(progDailog.isShowing())
                progDailog.dismiss();

            if(result == null){
                Toast.makeText(getApplicationContext(), "No logro contactar al servidor.", Toast.LENGTH_LONG).show();
            }else{
                Toast.makeText(getApplicationContext(), "Proceso Terminado.", Toast.LENGTH_LONG).show();
                loadActiviades();
                loadTiemposPerdidos();
                // Spinners reload first, then setAcciones rebuilds the preset buttons from the
                // refreshed group actions of the current GrupoMaquina.
                setAcciones(GrupoMaquina);
            }
        }
    }

    /**
     * Fetches this terminal's configuration as JSON and fills the open settings dialog; those
     * fields are kept only after OK is pressed there, while ClientId and ClientName are set at
     * once.
     */
    private class getTerminalConfig extends AsyncTask<String, String, String> {
        String  data = "";
        ProgressDialog progDailog  = new ProgressDialog(Main.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progDailog.setMessage("Obteniendo configuracion de Terminal");
            progDailog.setIndeterminate(false);
            progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDailog.setCancelable(true);
            progDailog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String retVo = null;
            try{

                data = wsGetTerminalConfig(TerminalId);

                // An empty reply counts as failure, as does an exception.
                if(!data.equals("")){
                    retVo = "OK";
                }

            }catch(Exception e){
                Log.e(TAG, e.getMessage());
            }
            return retVo;
        }

        @Override
        protected void onPostExecute(String result) {
            if(progDailog != null)
            if(progDailog.isShowing())
                progDailog.dismiss();

            if(result == null){
                Toast.makeText(getApplicationContext(), "No logro contactar al servidor.", Toast.LENGTH_LONG).show();
            }else{

                try {
                    JSONObject jsonRootObject = new JSONObject(data);
                    String ReturnCode = jsonRootObject.getString("ReturnCode");
                    String m = "";

                    // ReturnCode 8 and 9 carry only a message; any other code is read as a full
                    // configuration.
                    if(ReturnCode.equals("8")){
                        m = "Terminal no esta activa";
                    }else if (ReturnCode.equals("9")){
                        m = "Terminal no esta configurada";
                    }else{
                        // These locals shadow the Utils fields of the same name, hence the
                        // explicit Utils prefix below.
                        String ClientId = jsonRootObject.getString("ClientId");
                        String ClientName = jsonRootObject.getString("ClientName");
                        String Server = jsonRootObject.getString("Server");
                        String PingTime = jsonRootObject.getString("PingTime");
                        String EquipmentId = jsonRootObject.getString("EquipmentId");

                        // currentDialog is the last settings dialog opened; its fields are
                        // overwritten but not saved.
                        EditText configServer = currentDialog.findViewById(R.id.configServer);
                        EditText configEquipo = currentDialog.findViewById(R.id.configEquipo);
                        EditText configPingTime = currentDialog.findViewById(R.id.configPingTime);

                        Utils.ClientId = ClientId;
                        Utils.ClientName = ClientName;

                        configServer.setText(Server);
                        configEquipo.setText(EquipmentId);
                        configPingTime.setText(PingTime);

                        m = "Proceso Terminado";

                    }
                    Toast.makeText(getApplicationContext(), m, Toast.LENGTH_LONG).show();

                }catch(Exception e){
                    // JSON errors, including a missing key, only log, and no toast is shown.
                    Log.d(TAG, e.getMessage());
                }

            }
        }

    }

    /**
     * Does no background work; it shows a progress dialog, then on the main thread loads the
     * spinners and opens the machine dialog.
     */
    class loadSettings extends AsyncTask<String, String, String> {
        ProgressDialog progDailog  = new ProgressDialog(Main.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progDailog.setMessage(getString(R.string.loading));
            progDailog.setIndeterminate(false);
            progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDailog.setCancelable(true);
            progDailog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String retVo = "";
            return retVo;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // The dismiss is skipped while the activity is finishing.
                if(! Main.this.isFinishing())
                    if(progDailog != null)
                     progDailog.dismiss();
            }catch(Exception e){
                Log.d("imaquinaria", e.getMessage());
            }

            loadActiviades();
            loadTiemposPerdidos();
            askMaquina();
        }
    }
//endregion

    //region Refresh Actions, Validate Time, Validate Fecha.
    private void RefreshCounters(){
        // Redraws the reading, the start time with seconds and the current action label looked up
        // in cTP or cActividades by CurrentCode; the elapsed field shows 00:00 until the next
        // tick.
        try {
            txtHoraMotor.setText(String.valueOf(CurrentMotorCounter));
            if(CurrentTimeStart != null){
                String fecha = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).format(CurrentTimeStart);
                mainTimeStart.setText(fecha);
                mainTimeElapsed.setText("00:00");
            }

            // Any type other than TP, including INI and an empty one, is labelled from the
            // activity map and shown in the activity colour.
            if(CurrentType.equals("TP")) {
                mainCurrentAction.setText(cTP.get(CurrentCode));
                mainFooter.setBackgroundResource(R.color.colorTP);
                mainCurrentAction.setTextColor(Color.BLACK);

            }else{
                mainCurrentAction.setText(cActividades.get(CurrentCode));
                mainFooter.setBackgroundResource(R.color.colorAct);
                mainCurrentAction.setTextColor(Color.BLACK);
            }
        }catch(Exception e){
            Log.d(TAG,e.getMessage());
        }
    }
    /**
     * Loads the ACT and TP presets for a group and binds them to the buttons btnAct1 to btnAct12
     * and btnTP1 to btnTP12: all 24 are hidden first, then preset i goes to button i+1 with its
     * label as text and its code as tag, which onClickBtnAct and onClickBtnTP read back.
     */
    private void setAcciones(String idGrupo){

        AccionesACT = myDB.loadDefaultActions(idGrupo, "ACT");
        AccionesTP = myDB.loadDefaultActions(idGrupo, "TP");

        int i = 1;
        String actName = "";
        String tpName = "";
        int actId = 0;
        int tpId = 0;

        for(i=1; i <= 12; i++) {
            actName = "btnAct" + i;
            tpName = "btnTP" + i;

            // Button ids are found by name at runtime, so the layout ids must keep these exact
            // names.
            actId = getResources().getIdentifier(actName, "id", getPackageName());
            tpId = getResources().getIdentifier(tpName, "id", getPackageName());

            Button btnAct = findViewById(actId);
            Button btnTP = findViewById(tpId);

            btnAct.setVisibility(View.INVISIBLE);
            btnTP.setVisibility(View.INVISIBLE);
        }

        for (i = 0; i < AccionesACT.size(); i++) {
            item s  = AccionesACT.get(i);
            actName = "btnAct" + (i+1);
            Button b = findViewById(getResources().getIdentifier(actName, "id", getPackageName()));
            b.setText(s.Descripcion);

            b.setTag(s.Code);
            b.setVisibility(View.VISIBLE);
        }

        for (i = 0; i < AccionesTP.size(); i++) {
            item s  = AccionesTP.get(i);
            tpName = "btnTP" + (i+1);

            Button b = findViewById(getResources().getIdentifier(tpName, "id", getPackageName()));
            b.setText(s.Descripcion);
            b.setTag(s.Code);
            b.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True when the dd/MM/yyyy HH:mm text is at or before now; unparsable text gives false.
     * Seconds are dropped in parsing, so a time in the current minute passes.
     */
    private Boolean ValidarFechaHora(String dFechaHora){
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
        boolean r = false;
        try{
            Date reportDate  = sdf.parse(dFechaHora);
            Date currentDate = new Date();
            r = !reportDate.after(currentDate);
        }catch(Exception e){
            Log.d(TAG,e.getMessage());
        }
        return r;
    }

    /**
     * Parses the same pattern and defers to the Date form; unparsable text gives false.
     */
    private Boolean ValidarFechaHoraIniTurno(String dFechaHora){
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
        boolean r = false;
        try{
            r = ValidarFechaHoraIniTurno(sdf.parse(dFechaHora));
        }catch(Exception e){
            Log.d(TAG,e.getMessage());
        }
        return r;
    }
    /**
     * Date form of the not-in-the-future check; a null date throws into the catch and gives false.
     */
    private Boolean ValidarFechaHora(Date dFechaHora){

        boolean r = false;
        try{
            Date currentDate = new Date();
            r = !dFechaHora.after(currentDate);
        }catch(Exception e){
            Log.d(TAG,e.getMessage());
        }
        return r;
    }


    /**
     * True when no shift start is known or the date is not earlier than it; equal times pass.
     */
    private Boolean ValidarFechaHoraIniTurno(Date dFechaHora){
        return FechaInicioTurno == null || !dFechaHora.before(FechaInicioTurno);
    }

    /**
     * Compares the motor hours used during the shift with the elapsed clock time.
     */
    private Boolean ValidarMaxHoras(double iHora,  Date Fecha){
        //calculamos la diferencia
        long TH    = Fecha.getTime() - FechaInicioTurno.getTime();
        double HD  = iHora - iniHoraMotor;
        // Integer division truncates to whole hours before widening: 8 h 40 min gives 8.
        double HT  = TH / (1000 * 60 * 60);
        //Permitir un margen de 1 horas
        HT+=1;
        // With the one-hour margin, a shift from 06:00 to 14:40 allows 9 hours, so a start reading
        // of 1241 and a close of 1250.5 (9.5 used) fails, while 1250 passes.
        return !(HD > HT);
    }
    //endregion


}
