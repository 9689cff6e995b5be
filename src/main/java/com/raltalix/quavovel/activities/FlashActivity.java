/*
 * Switches the camera torch on and off from a switch, using settings taken from the first object
 * of the requested type. onCreate reads duration, blink period, message and status URL, and keeps
 * the switch disabled until readConfiguration has the camera permission and a status result. A
 * true result enables the switch and calls accendi at once. accendi starts a worker thread that
 * drives the legacy Camera API, and spegni stops it. The UI thread and the workers share mFlash
 * and mCamera, and hand them over under the activity's lock. Two camera2 callbacks build a
 * repeating torch request on an offscreen surface.
 */
package com.raltalix.quavovel.activities;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.raltalix.quavovel.R;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.domain.models.ApplicationData;
import com.raltalix.quavovel.domain.models.TipoOggetto;
import com.raltalix.quavovel.synchro.IoUtils;
import com.raltalix.quavovel.utils.PermissionsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Pagina per attivare l'illuminazione della torcia della fotocamera dell'android
 * 
 */
public class FlashActivity extends DeaActivity {

    private TextView mFlashText;
    /** The worker of the current switch-on; null once the torch is switched off. */
    private volatile Thread mFlash;
    /**
     * Whether the torch is logically on. The switch listener decides between accendi and spegni
     * from this flag, not from the checked state it receives.
     */
    private boolean mAcceso;
    private Handler mHandler;
    private Switch mFlashSwitch;
	/**
	 * Blink period in milliseconds, converted from seconds in onCreate; 0 means a steady light.
	 */
	private int mFrequency;
    /**
     * Switch-on time in milliseconds; 0 means the torch stays on until switched off.
     */
    private int mDuration;
    private String mMessage;
    private String mUrl;
    /**
     * Camera held only in steady mode. The worker writes it and spegni releases it, both under the
     * activity's lock.
     */
    private Camera mCamera;

    /**
     * Posted by accendi only when mDuration > 0, and removed again by spegni.
     */
    private Runnable mTimedSwitchOff = new Runnable() {
        public void run() {
            spegni();
        }
    };

    /**
     * accendi and spegni detach this listener while they set the checked state, so their own
     * setChecked calls do not re-enter it.
     */
    private CompoundButton.OnCheckedChangeListener mChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (mAcceso) {
                spegni();
            } else {
                accendi();
            }
        }
    };

    /**
     * Il file Json deve essere costituito in questo modo:
     * 
     * <pre>
     * {
     *   "DURATION":       - Durata in secondi dell'accensione. Se assente o pari a zero, accensione continua, se maggiore di zero, la torcia si spegne dopo tale durata
     *   "FREQUENCY":      - Periodo in secondi del lampeggio. Se assente o pari a zero, luce fissa.
     *   "MESSAGE":        - Messaggio subito sotto lo switch
     *   "URL":            - Url di un JSONObject che avrà uno status in funzione dello stato di esecuzione del client
     * }
     * </pre>
     * 
     * <p></p>
     * 
     * Se il file URL è specificato e lo status risultante del server è diverso da 1 lo switch sarà disabilitato.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.com_raltalix_flash);

        // Falls back to 0 when the intent carries no id.
        long idTipoOggetto = this.getIntent().getLongExtra("IdTipoOggetto", 0);
        TipoOggetto tipoOggetto = ApplicationData.findTipoOggettoById(idTipoOggetto);
        List<Map<String, Object>> oggetti = tipoOggetto.getOggetti();
        // Takes the first entry whose IdTipoOggetto equals the requested id and skips the others.
        // The equals compares against a boxed long, so it only matches when the map holds a Long.
        for (int i = 0; i < oggetti.size(); i++) {
            if (!(oggetti.get(i).get("IdTipoOggetto")).equals(idTipoOggetto)) {
                continue;
            }

            // Reset before parsing so that any missing key leaves 0 or an empty string.
            mDuration = 0;
            mFrequency = 0;
            mMessage = "";
            mUrl = "";

            if (oggetti.get(i).containsKey("DURATION")) {
                String val = oggetti.get(i).get("DURATION").toString();
                // Seconds become milliseconds: "5" gives 5000. Integer.parseInt throws
                // NumberFormatException for a value such as "2.5".
                mDuration = Integer.parseInt(val) * 1000;
            }
            if (oggetti.get(i).containsKey("FREQUENCY")) {
                String val = oggetti.get(i).get("FREQUENCY").toString();
                mFrequency = Integer.parseInt(val) * 1000;
            }
            if (oggetti.get(i).containsKey("MESSAGE")) {
                mMessage = oggetti.get(i).get("MESSAGE").toString();
            }
            if (oggetti.get(i).containsKey("URL")) {
                mUrl = oggetti.get(i).get("URL").toString();
            }

            break;
        }

        mHandler = new Handler();
        mFlashText = (TextView)findViewById(R.id.flash_text);
        mFlashSwitch = (Switch)findViewById(R.id.flash_switch);

        // Stays disabled until readConfiguration's onPostExecute sets it from the status check.
        mFlashSwitch.setEnabled(false);
        mFlashText.setText(mMessage);
        mFlashText.setKeepScreenOn(true);
        mFlashSwitch.setOnCheckedChangeListener(mChangeListener);

        Utility.setAppFont((ViewGroup) findViewById(android.R.id.content).getRootView(), this);

        // Without the permission yet, onRequestPermissionsResult starts readConfiguration once the
        // first requested permission is granted.
        if(PermissionsUtils.checkForPermissionsFlash(this)) {
            readConfiguration();
        }

    }

    @Override
    protected void onStop() {
        // Leaving the screen switches the torch off and frees the steady-mode camera.
        spegni();
        super.onStop();
    }

    /**
     * Ricerca la posizione della fotocamera posteriore all'interno della lista delle fotocamere
     * 
     * @return la posizione della fotocamera posteriore, 0 se non trovata
     */
    private int getBackCameraId() {
        // Returns the index of the first back-facing camera. Index 0 is also returned when none
        // faces back or when there are no cameras.
        int cameraCount = Camera.getNumberOfCameras();
        int i;
        for (i = 0; i < cameraCount; i++) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }

        return 0;
    }

    private void readConfiguration() {
        // Shows a progress dialog and resolves in the background whether the switch may be used.
        // onPostExecute applies the result on the UI thread.
        new AsyncTask<Void, Boolean, Boolean>() {

            private ProgressDialog progress;

            @Override
            protected void onPreExecute() {
                progress = ProgressDialog.show(FlashActivity.this, getResources().getString(R.string.app_name), getResources()
                        .getString(R.string.download_data));
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                Boolean result;

                // With no URL configured the switch is enabled without any network access.
                if (mUrl == null || mUrl.isEmpty()) {
                    result = true;
                } else if (!IoUtils.isNetworkConnected()) {
                    result = false;
                } else {
                    try {
                        OkHttpClient client = new OkHttpClient();
                        Request request = new Request.Builder().url(mUrl).build();
                        Response response = client.newCall(request).execute();
                        JSONObject json = new JSONObject(response.body().string());
                        // Only a body with "status" equal to 1 enables the switch. A missing
                        // field, another value such as 2, or any exception while fetching or
                        // parsing gives false.
                        if (json.has("status")) {
                            int status = json.getInt("status");
                            if (status == 1) {
                                result = true;
                            } else {
                                result = false;
                            }
                        } else {
                            result = false;
                        }
                    } catch (Exception e) {
                        result = false;
                    }
                }

                return result;
            }

            @Override
            protected void onPostExecute(Boolean enabled) {
                mFlashSwitch.setEnabled(enabled);
                // A successful check switches the torch on right away, not only by the user's tap.
                if(enabled) accendi();
                progress.dismiss();
            }

        }.execute();
    }

    /**
     * Accende la torcia e attiva lo switch
     */
    void accendi() {

        // Each switch-on has its own worker, which first waits for the previous one to let the
        // camera go.
        final Thread precedente = mFlash;
        // mFlash is replaced before the new thread starts. A blinking worker still running from an
        // earlier switch-on then sees it is no longer current and leaves its loop.
        mFlash = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Joining the earlier worker keeps the camera hand-over in order. An interrupt
                    // skips the wait.
                    if (precedente != null)
                        precedente.join();
                } catch (InterruptedException e) {
                }
                // A frequency of 0 gives a steady torch on mCamera, which spegni releases; a
                // switch-off that came first leaves the camera closed. Otherwise the thread blinks
                // by opening and releasing the default camera each cycle until it is no longer
                // mFlash.
                if (mFrequency == 0) {
                    synchronized (FlashActivity.this) {
                        if (mFlash != Thread.currentThread())
                            return;
                        mCamera = Camera.open(getBackCameraId());
                        Camera.Parameters parameters = mCamera.getParameters();
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        mCamera.setParameters(parameters);
                        mCamera.startPreview();
                    }
                } else {

                    // The check runs without the lock and relies on mFlash being volatile. Each
                    // cycle is lit for half the period and dark for the other half: 2000 ms gives
                    // 1000 ms on and 1000 ms off. After spegni the worker can still hold the
                    // camera for up to half a period, which is why the next worker joins it first.
                    while (mFlash == Thread.currentThread()) {
                        // The no-argument Camera.open opens the first back-facing camera. This
                        // camera is released within the same cycle and never stored in mCamera.
                        Camera cam = Camera.open();
                        Camera.Parameters parameters = cam.getParameters();
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        cam.setParameters(parameters);
                        cam.startPreview();
                        try {
                            Thread.sleep(mFrequency / 2);
                        } catch (Exception e) {
                        }

                        cam.stopPreview();
                        cam.release();

                        try {
                            Thread.sleep(mFrequency / 2);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        });
        mFlash.start();

        if (mDuration > 0) {
            // The timed switch-off goes through spegni, so it behaves like a user switch-off.
            mHandler.postDelayed(mTimedSwitchOff, mDuration);
        }

        mFlashSwitch.setOnCheckedChangeListener(null);
        mFlashSwitch.setChecked(true);
        mFlashSwitch.setOnCheckedChangeListener(mChangeListener);

        // Set last, after the worker has started and the switch shows checked.
        mAcceso = true;
    }

    /**
     * Spegne la torcia e disattiva lo switch
     */
    void spegni() {
        // Cancels a pending timed switch-off so it cannot cut short a later switch-on.
        mHandler.removeCallbacks(mTimedSwitchOff);
        synchronized (this) {
            // Clearing mFlash under the lock makes a steady worker that has not yet opened the
            // camera return. It also ends a blinking loop at its next check.
            mFlash = null;
            // Only steady mode stores a camera here; blinking workers release their own.
            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
            }
        }

        mAcceso = false;
        mFlashSwitch.setOnCheckedChangeListener(null);
        mFlashSwitch.setChecked(false);
        mFlashSwitch.setOnCheckedChangeListener(mChangeListener);
    }

    private static final int PERMISSION_REQUEST_CODE = PermissionsUtils.REQUEST_CODE_FOR_PERMISSIONS_FLASH;  // The request code sent by checkForPermissionsFlash

    private CameraDevice mCameraDevice;
    CaptureRequest.Builder mBuilder;
    private CameraCaptureSession mSession;
    CameraManager mCameraManager;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denial, or an empty result, leaves the switch disabled and the configuration unread.
        if(requestCode == PERMISSION_REQUEST_CODE) {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                readConfiguration();
            }
        }
    }

    /**
     * Once the session is configured, stores it and repeats the torch request built in
     * MyStateCallback. A failed configuration is ignored.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    class MyCameraCaptureSessionStateCallback extends CameraCaptureSession.StateCallback {

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
        }

        @Override
        public void onConfigured(CameraCaptureSession session) {
            mSession = session;
            try {
                mSession.setRepeatingRequest(mBuilder.build(), null, null);
            } catch (CameraAccessException e) {

                e.printStackTrace();
            }
        }

    }

    /**
     * When the device opens, builds a manual-template request with auto-exposure on and the flash
     * in torch mode. The request targets a Surface over an offscreen SurfaceTexture, and a capture
     * session is then opened for that surface.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    class MyStateCallback extends CameraDevice.StateCallback {

        @Override
        public void onDisconnected(CameraDevice camera) {

        }

        @Override
        public void onError(CameraDevice camera, int error) {

        }

        @Override
        public void onOpened(CameraDevice camera) {
            mCameraDevice = camera;
            try {
                mBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_MANUAL);

                mBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                        CaptureRequest.CONTROL_AE_MODE_ON);
                mBuilder.set(CaptureRequest.FLASH_MODE,
                        CameraMetadata.FLASH_MODE_TORCH);

                List<Surface> list = new ArrayList<>();
                int textureName= 1;
                SurfaceTexture surfaceTexture = new SurfaceTexture(textureName);


                // The smallest supported output keeps the buffer of the unseen surface as small as
                // possible.
                Size size = getSmallestSize(mCameraDevice.getId());
                surfaceTexture.setDefaultBufferSize( size.getWidth(), size.getHeight());

                Surface surface = new Surface(surfaceTexture);
                list.add(surface);
                mBuilder.addTarget(surface);
                camera.createCaptureSession(list, new MyCameraCaptureSessionStateCallback(), null);
            } catch (CameraAccessException e) {

                e.printStackTrace();
            }




        }

        /**
         * Starts from the first size and moves to any size no larger in both width and height.
         * With 1920x1080, 640x480 and 800x400 it moves to 640x480 and keeps it, because 800 is
         * wider. It throws IllegalStateException when the camera reports no sizes for
         * SurfaceTexture.
         */
        private  Size  getSmallestSize(String cameraId) throws CameraAccessException
        {
            CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] sizes = map.getOutputSizes(SurfaceTexture.class);
            if (sizes == null || sizes.length == 0) {
                throw new IllegalStateException( "Camera " + cameraId + "doesn't support any outputSize.");
            }
            Size chosen = sizes[0];
            for (Size s : sizes)
            {
                if (chosen.getWidth() >= s.getWidth() && chosen.getHeight() >= s.getHeight())
                {
                    chosen = s;
                }
            }
            return chosen;
        }

    }


}
