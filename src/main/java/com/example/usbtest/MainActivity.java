/*
 * Runs a USB loopback and write-throughput test through garbeno_2 and shows its progress in an
 * on-screen log. A device is connected at startup if permission is already held; otherwise a
 * plug-in event triggers a permission request, and the grant broadcast leads to connect. Start
 * runs a background task that echoes each received block back to the device, Stop cancels it, and
 * Data runs a bulk write burst on the main thread. All logging, including garbeno_2's own, travels
 * as Handler messages with what=1, so the EditText is updated from the main thread.
 */
package com.example.usbtest;

import java.util.HashMap;
import java.util.Iterator;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import garbeno.garbeno_2;

public class MainActivity extends Activity {
	
private EditText mlog;
	private Button bStart,bStop,bClear,bData;
	/**
	 * Echo loop that runs off the UI thread: each pass reads up to 508 bytes, one packet's
	 * payload, and writes the same count back. Only one instance exists at a time, tracked by
	 * looptask.
	 */
	private class LoopTask extends AsyncTask<Void,Void,Void>
	{
		/**
		 * Checked once per loop pass; cancellation sets it so the loop ends at the next check.
		 */
		boolean stop=false;
		int ret,len;
		byte buffer[]=new byte[2048];

		
		@Override
		protected Void doInBackground(Void... params) {
			log("doInBackgroud\n");
			 try {
					while(!stop)
					{
						
						ret=usb.read(buffer, 508);
						// Zero or a negative error means there is nothing to echo; the 1 ms pause
						// keeps the loop from spinning on an idle device.
						if(ret<=0)
						{
							Thread.sleep(1,0);//wait 1ms
							continue;
						}
						len=ret;
						ret=usb.write(buffer, len);
					    publishProgress();

						
					}
					
			 }
			 catch (Exception e) 
			 {
				 // cancel(true) interrupts the thread, so an InterruptedException from the sleep
				 // lands here and also ends the loop.
				 e.printStackTrace();
			 }			
			log("exit\n");
			// Clearing the field lets the Start button create a fresh task.
			looptask=null;
			return null;
		}
		
	    protected void onCancelled()   
	    {  
	        super.onCancelled();  
	        stop=true;
	        log("onCancelled\n");
	    }

	    @Override
		protected void onCancelled(Void result) {
			super.onCancelled(result);
			stop=true;
			log("onCancelled\n");
			
		}
	    @Override
	    protected void onPreExecute() {
	    	super.onPreExecute();
	    	log("onPreExecute\n");
	    	stop=false;
	    }
	}
	LoopTask looptask=null;
	garbeno_2 usb;
	int  ret;
UsbManager manager;
private boolean isConnect;
  private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
  PendingIntent mPermissionIntent;
@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mlog=(EditText)findViewById(R.id.EditText1);
		bStart=(Button)findViewById(R.id.button1);
		bStop=(Button)findViewById(R.id.button2);
		bClear=(Button)findViewById(R.id.button3);
		bData=(Button)findViewById(R.id.button4);
		
		isConnect=false;
		
		manager = (UsbManager)getSystemService(Context.USB_SERVICE);
		
		usb=new garbeno_2(manager);
		usb.set_debug(mHandler);
		log("garbeno ver:"+usb.getver()+"\n");
		
		// The result of the system permission dialog comes back as this broadcast, handled by
		// mUsbPermissionActionReceiver, which then connects.
		mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
        IntentFilter usbPerFilter = new IntentFilter(ACTION_USB_PERMISSION);
        registerReceiver(mUsbPermissionActionReceiver,usbPerFilter);
        // Devices already attached at launch: connect returns -1 unless permission is held, so
        // only devices that were granted before connect here, and the first success ends the scan.
        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        while (deviceIterator.hasNext()) {
        
            UsbDevice device = (UsbDevice) deviceIterator.next();
	   
    		if(usb.connect(device)==0)
    		{
    			log("connect success!\n");
    			isConnect=true;
    			break;
    		}
        }
	
        IntentFilter filter = new IntentFilter();  
    	filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);  
    	filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);  
    	registerReceiver(mUsbReceiver, filter);
    	
		bStart.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// Needs an open device and no running task, so two loops never share the
				// connection.
				if(looptask==null && isConnect)
				{
					looptask=new LoopTask();
					looptask.execute();
				}
					
			}
		});
		bStop.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				if(looptask!=null)
					looptask.cancel(true);
			}
		});
		bClear.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				mlog.setText("");
			}
		});
		bData.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) {
				Message m;
				if(!isConnect)
						return ;
				// Routes the write burst through the handler, so it executes on the main thread.
				m=Message.obtain(mHandler, 2);
				mHandler.sendMessage(m);
				
				
			}
		});
}
@Override
protected void onDestroy() {
	// Stop the loop before closing the connection it uses.
	if(looptask!=null) looptask.cancel(true);
	if(isConnect) usb.disconnect();
	super.onDestroy();
}
public void log(String a)
{
	// Only posts a message, so it may be called from the worker thread; the handler does the
	// actual append.
	Message m=Message.obtain(mHandler, 1);
	m.obj=(Object)a;
	mHandler.sendMessage(m);
}
@Override
public boolean onCreateOptionsMenu(Menu menu) {
	// Inflate the menu; this adds items to the action bar if it is present.
	getMenuInflater().inflate(R.menu.main, menu);
	return true;
}
private final BroadcastReceiver mUsbPermissionActionReceiver = new BroadcastReceiver() {
	
    public void onReceive(Context context, Intent intent) {
    	log("mUsbPermissionActionReceiver\n");
    	UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
    	// connect checks permission first, so a refused dialog shows up here as -1.
    	int ret=usb.connect(device);
		if(ret<0)
		{
			log("connect failed:"+ret+"\n");
		}
		else
		{
			isConnect=true;
			log("connect success!\n");
		}
        
        }
    };
    
	//USB plug in/out
    BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		
    		if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
    			UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
    			if(device == null){
    				log("attached device==null\n");
    			}
    			
    			   // Only asks for permission; the connection is made later in
    			   // mUsbPermissionActionReceiver when the grant broadcast arrives.
    			   ret=usb.requestPermission(device, mPermissionIntent);
    			   if(ret<0)
    				   {
    				   log("no Permission\n");
    				   
    				   return;
    				   }
    		    
    			
    		} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {

    			// Cancel the echo loop before disconnecting so it stops issuing transfers.
    			if(looptask!=null )
    			{
    				looptask.cancel(true);
    			}
    			if(isConnect)
    			{
    				ret=usb.disconnect();
    				isConnect=false;
    				log("disconnect\n");
    			}
    			
    		}
    	}
    };
	Handler mHandler=new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			// what=1 carries log text, including text from garbeno_2; what=2 starts the write
			// test.
			switch(msg.what)
			{
			case 1:
				mlog.append((String) msg.obj);
				break;
			case 2:
				//start test
				do
				{
					int len=4096,i;
					byte[] wr_buf=new byte[len];
					
					if(!isConnect) break;
					// Sends 3000 blocks of 1024 zero bytes, about 3 MB. Each short write queues
					// another what=2 message, so the whole test runs again later from the handler.
					for(i=0;i<3000;i++)
					{
						ret=usb.write(wr_buf, 1024);
						if(ret!=1024)
						{
							msg=Message.obtain(mHandler, 2);
							mHandler.sendMessage(msg);
						}
					}
				}while(false);
			default:
				break;
			}
		}
	};
}
