/*
 * Manages the Bluetooth SCO audio link for calls, through static state it shares with VoiceUnit.
 * start and stop ask the AudioManager to open or close SCO: active keeps the caller's last
 * request, and running marks a request that is still in effect. A 3-second timeout drops a request
 * that never connects. The nested Receiver, once registered by init, sets connected from SCO state
 * broadcasts. It also starts SCO, with retries, when a car, handsfree or headset device links
 * while VoiceUnit's desired route is BluetoothSCO.
 */
package cz.dorvezo.sound;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.AudioRoute;

public class BluetoothSCO
{
    public static final String TAG = "Bluetooth SCO";
    
    private static BluetoothAdapter adapter;
    /**
     * Null means not checked yet. isAvailable fills it on the first call and never checks again,
     * so a false result stays for the life of the process.
     */
    private static Boolean available;
    /**
     * Set by start and cleared by stop even when the running check skips the AudioManager call, so
     * it always reflects the last request.
     */
    private static volatile boolean active = false;
    static volatile boolean running = false;

    /**
     * Written only by Receiver from SCO state broadcasts; while it is true, VoiceUnit.getRoute
     * reports BluetoothSCO.
     */
    static volatile boolean connected = false;

    @SuppressLint({ "InlinedApi", "NewApi" })
    private static boolean getAvailable()
    {
        BluetoothAdapter ba = getAdapter();
        if(ba == null) 
        {
            AndroidUtil.log(TAG, "No Bluetooth adapter");
            return false;
        }

        // Needs VoiceUnit.init to have set sAudioManager before the first isAvailable call.
        if(!VoiceUnit.sAudioManager.isBluetoothScoAvailableOffCall()) 
        {
            AndroidUtil.log(TAG, "Not supported by platform");
            return false;
        }

        AndroidUtil.log(TAG, "Ready to be used");
        return true;
    }

    public static boolean isAvailable()
    {
        if(available == null) available = getAvailable();
        return available;
    }
    
    public static boolean isActive()
    {
        return active;
    }
    
    public static boolean isConnected()
    {
        return connected;
    }

    @SuppressLint({ "InlinedApi", "NewApi" })
    public static void start()
    {
        // Set before the running check, so repeated calls all record the request while only the
        // first issues startBluetoothSco.
        active = true;
        if(running) return;
        running = true;
        AndroidUtil.log(TAG, "Starting");
        VoiceUnit.sAudioManager.startBluetoothSco();
        
        // When the link already reports connected, no timeout is armed.
        if(!connected)
        {
            // Give up if SCO does not connect within the timeout
            VoiceUnit.sHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // Runs 3000 ms after start on VoiceUnit's handler. It exits if stop already
                    // cleared running or a connected broadcast arrived. Otherwise it clears
                    // running, so a later start or ACL event can request SCO again.
                    if(!running) return;
                    if(connected) return;
                    
                    AndroidUtil.log(TAG, "Connection time-outed");
                    running = false;
                    VoiceUnit.sAudioManager.stopBluetoothSco();
                }
            }, 3000);
        }
    }

    @SuppressLint({ "InlinedApi", "NewApi" })
    public static void stop()
    {
        active = false;
        if(running)
        {
            AndroidUtil.log(TAG, "Stopping");
            running = false;
            VoiceUnit.sAudioManager.stopBluetoothSco();
        }
    }

    @SuppressLint({ "InlinedApi", "NewApi" })
    public static BluetoothAdapter getAdapter()
    {
        // A null result is not cached, so on a device without Bluetooth every call queries the
        // default adapter again.
        if(adapter == null) adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter;
    }

    /**
     * Device classes whose ACL connection triggers an automatic SCO start; the match is by exact
     * equality.
     */
    private static int[] supportedClasses = new int[] { BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO, BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE, BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET };

    /**
     * This class handles events related to Bluetooth SCO connectivity state.
     */
    @SuppressLint({ "InlinedApi", "NewApi" })
    public static class Receiver extends BroadcastReceiver
    {
        public static void init(Context ctx)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            // The filter's two actions match the two branches of onReceive.
            ctx.registerReceiver(new Receiver(), filter);
        }

        @Override
        public void onReceive(Context ctx, Intent intent)
        {
            String action = intent.getAction();
            
            if(action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED)) // SCO connection state notification
            {
                // A missing extra yields -1. That value, and any other state such as connecting,
                // matches no case and leaves connected unchanged.
                switch(intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1))
                {
                    case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                        connected = true;
                        break;
                    case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                        connected = false;
                        // When the desired route is Speaker, speakerphone is re-applied 100 ms
                        // after SCO drops. setSpeakerphone itself checks the route again after
                        // another 500 ms.
                        if(VoiceUnit.getDesiredRoute() == AudioRoute.Speaker)
                        {
                            // Re-apply speaker mode after SCO has stopped
                            VoiceUnit.sHandler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    VoiceUnit.setSpeakerphone(true);
                                }
                            }, 100);
                        }
                        break;
                }
            }
            else if(action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) 
            {
                // Auto-start applies only when the caller chose the BluetoothSCO route and no SCO
                // request is already in effect.
                if(VoiceUnit.getDesiredRoute() != AudioRoute.BluetoothSCO)
                {
                    return;
                }
                if(BluetoothSCO.running) 
                {
                    // Do nothing, SCO is already running
                    return;
                }

                // New ACL connection - check whether it's a headset
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // A device of any class not in supportedClasses, for example a computer, returns
                // below without starting SCO.
                int deviceClass = device.getBluetoothClass().getDeviceClass();

                boolean supported = false;
                for(int supportedClass : supportedClasses)
                {
                    if(deviceClass == supportedClass)
                    {
                        supported = true;
                        break;
                    }
                }
                if(!supported) return;
                
                // Device matches, start SCO after a short delay
                AndroidUtil.log(TAG, "New headset connected and SCO is not running");
                
                VoiceUnit.sHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Route and state may change during the delay, so each delayed step checks
                        // them again. The timeline is: start at 100 ms, which also arms start's
                        // timeout for about 3100 ms; retry at 750 ms; last retry at 1500 ms. A
                        // retry runs only if SCO is still not connected.
                        if(!running && VoiceUnit.getDesiredRoute() == AudioRoute.BluetoothSCO) start();
                    }
                }, 100);

                // Try starting it again if failed for the first time
                VoiceUnit.sHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(!connected && running && VoiceUnit.getDesiredRoute() == AudioRoute.BluetoothSCO)
                        {
                            AndroidUtil.log(TAG, "Still not running, trying once more");
                            // Stopping and starting again re-issues the SCO request without
                            // touching running, so the timeout armed by start still covers these
                            // retries.
                            VoiceUnit.sAudioManager.stopBluetoothSco();
                            VoiceUnit.sAudioManager.startBluetoothSco();
                        }
                    }
                }, 750);
                
                // Try starting it again if failed for the second time
                VoiceUnit.sHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(!connected && running && VoiceUnit.getDesiredRoute() == AudioRoute.BluetoothSCO)
                        {
                            AndroidUtil.log(TAG, "Still not running, trying for the last time");
                            VoiceUnit.sAudioManager.stopBluetoothSco();
                            VoiceUnit.sAudioManager.startBluetoothSco();
                        }
                    }
                }, 1500);
            }
            else
            {
                AndroidUtil.log(TAG, "Unknown action "+action);
            }
        }
    }
}
