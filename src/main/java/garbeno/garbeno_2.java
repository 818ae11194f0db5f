/*
 * Talks to a device through a vendor-specific USB interface, using one bulk OUT endpoint, one bulk
 * IN endpoint and a framed packet protocol. connect must succeed before read or write, because it
 * claims the interface, picks the endpoints and runs a first status command. Each packet has a
 * 4-byte header followed by up to 508 payload bytes. The header holds the sequence number and type
 * in the low nibbles of bytes 0 and 1, an XOR checksum in their high nibbles, and a little-endian
 * length in bytes 2 and 3. All commands share a 4-bit sequence counter and the device-reported
 * credit rx_left.
 */
package garbeno;

import android.app.PendingIntent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;

public class garbeno_2 {
		private UsbDeviceConnection mDeviceConnection;
	    private UsbInterface mInterface;
	    private UsbEndpoint mEndpointOut;
	    private UsbEndpoint mEndpointIn;
	
	    private boolean isOpen=false;
	    
	    private Handler mdebug=null;
	    
	    /**
	     * Number of bytes the device reported it can accept, taken from bytes 16 to 19 of each
	     * status reply; cmdBulkOut never sends more than this.
	     */
	    private int rx_left;
	    /**
	     * 4-bit rolling sequence number, incremented before each command and expected back in byte
	     * 0 of the reply.
	     */
	    private byte seq;
	    private int ret;
	    
	    UsbManager mManager;
	    
	    public garbeno_2(UsbManager manager) 
	    {
	    	mManager=manager;
	    	
	    }
	    
	    public int getver()
	    {
	    	return 101;
	    }
	    
	    //this function will pop-up a requestdialog
	    public int requestPermission(UsbDevice device,PendingIntent pi)
	    {
	    	UsbInterface intf=findInterface(device);
	    	
	    	if(intf==null) 
	    		{
	    		return -1;
	    		}
	    	
	    	if(!mManager.hasPermission(device))
	    	{
	    		mManager.requestPermission(device, pi);
	    	}
	    	else return 0;
	    	
	    	return 0;
	    	
	    }
	    //this function must be called after hasPermission
	    public int connect(UsbDevice device) 
	    {
	    	// Returns -1 without permission and -4 if no interface can be opened and claimed,
	    	// including when none matches. Returns -2 if a bulk endpoint pair is missing, -3 if
	    	// the first status command fails, and 0 on success.
	    	if(!mManager.hasPermission(device))
	    		{
	    			return -1;
	    		}
	    	
	    	UsbInterface intf=findInterface(device);
	    	if(intf==null) {log("connect intf==null\n");}
	    	if(!setInterface(device,intf)) 
	    		return -4;
	    	UsbEndpoint epOut=null,epIn=null;
	    	// Scans the claimed interface for bulk endpoints. A later match in the same direction
	    	// replaces an earlier one, and the scan stops once both are set and at least two
	    	// endpoints have been seen.
	    	for (int i = 0; i < mInterface.getEndpointCount(); i++) 
	    	{
	    		UsbEndpoint ep = mInterface.getEndpoint(i);
	    		if(epOut!=null && epIn!=null && i>=2) break;
	    		if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) 
	    		{
	    			if (ep.getDirection() == UsbConstants.USB_DIR_OUT) 
	    			{
	    			        // From host to device
	    				epOut = ep;
	    		    } 
	    			else 
	    		    {
	    			    epIn = ep;
	    			}
	    		}
	    	}
	    		if(epOut==null || epIn==null)
	    		    {
	    		    	return -2;
	    		    }
	    	mEndpointOut=epOut ;
	    	mEndpointIn=epIn ;
	    	log("epout:"+mEndpointOut.getAddress()
	    			+" epin:"+mEndpointIn.getAddress()
	    			+"\n");
	    	
	    	// Reset protocol state; cmdStatus then fills rx_left with the device's first credit.
	    	seq=0;
	        rx_left=0;
	        
	        ret=cmdStatus();
	        if(ret<0)
	        {
	        	// Closes the connection again so a failed handshake leaves nothing claimed.
	        	setInterface(null,null);
	        	return -3;
	        }
	        isOpen=true;    	
	    	return 0;
	    }
	    
	    public int disconnect()
	    {
	    	if(!isOpen) 
	    		return 0;
	    	// With null arguments, setInterface only releases the interface and closes the
	    	// connection.
	    	setInterface(null,null);
	    	isOpen=false;
	    	return 0;
	    }
	    //return length
	    public int write(byte[] buffer,int len)
	    {    		
	    	// Splits the data into chunks of at most 508 bytes. cmdBulkOut may send fewer bytes
	    	// than asked when rx_left is low, so tlen advances by what was actually sent and the
	    	// next chunk starts there. For example, len=1024 with enough credit sends 508, 508 and
	    	// 8. On failure it returns the bytes sent so far, or the error if nothing was sent.
	    	int i,j,tlen=0,ret;
	    	byte[] tbuf=new byte[512];
	    	
	    	for(tlen=0;tlen<len;)
	    	{
	    		if(len-tlen>508)
	    			i=508;
	    		else
	    			i=len-tlen;
	    		
	    		for(j=0;j<i;j++)
	    			tbuf[j]=buffer[tlen+j];
	    		ret=cmdBulkOut(tbuf,i);
	    		if(ret<=0)
	    		{
	    			log("cmdBulkOut ret:"+ret+"\n");
	    			if(tlen!=0)
	    				return tlen;
	    			else
	    				return ret;
	    		}	    			
	    		tlen+=ret;
	    	}
	    	return tlen;
	    }
	    //return length
	    public int read(byte[] buffer,int len)
	    {
	    	// Requests chunks of at most 508 bytes and stops at the first short chunk. A status
	    	// reply instead of data makes cmdBulkIn return 0, which ends the read like an error:
	    	// it returns the bytes gathered so far, or the 0 or negative value if none.
	    	byte[] tbuf=new byte[512];
	    	int tlen,i,j,ret;
	    	
	    	for(tlen=0;tlen<len;)
	    	{
	    		if(len-tlen>508)
	    			i=508;
	    		else
	    			i=len-tlen;
	    		ret=cmdBulkIn(tbuf,i);
	    		if(ret<=0)
	    		{
	    			if(tlen!=0)
	    				return tlen;
	    			else 
	    				return ret;
	    		}
	    		for(j=0;j<ret;j++)
	    			buffer[tlen+j]=tbuf[j];
	    		tlen+=ret;
	    		if(ret==i)
	    			continue;
    			else
    				break;
	    	}
	    	return tlen;
	    }
	    private UsbInterface findInterface(UsbDevice Device) 
	    {
	    	// Picks the first interface with vendor-specific class, subclass 0 and protocol 0;
	    	// returns null if none matches.
	    	int count = Device.getInterfaceCount();
	    	for (int i = 0; i < count; i++) 
	    	{
	    		UsbInterface intf = Device.getInterface(i);
	    		if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC
	    		                && intf.getInterfaceSubclass() == 0
	    		                && intf.getInterfaceProtocol() == 0) {
	    			return intf;
	    		}
	    	}
	    	return null;
	    }
	    private boolean setInterface(UsbDevice device, UsbInterface intf) 
	    {
		    	
	    	// Tears down any current connection first, so each call leaves at most one open.
	    	if (mDeviceConnection != null) 
	    	{
	    		if (mInterface != null) 
	    		{
	    			mDeviceConnection.releaseInterface(mInterface);
	    			mInterface = null;
	    			log("release intf\n");
	    		}
	    		mDeviceConnection.close();
	    		mDeviceConnection = null;
	    		log("DeviceCon close\n");
	    	}
	
	    	if (device == null || intf == null) 
	    	{
	    		return false;
	    	} 
	    	else 
	    	{
		    	UsbDeviceConnection connection = mManager.openDevice(device);
	    		if (connection != null) 
	    		{
	    			log("open succeeded\n");
	    			// Claims without forcing a kernel driver off; on failure the new connection is
	    			// closed so it is not left open.
	    			if (connection.claimInterface(intf, false)) 
	    			{
	    				log("claim interface succeeded\n");
	    				mDeviceConnection = connection;
	    				mInterface = intf;
	    				return true;
	    			} 
	    			else 
	    			{
	    				log("claim interface failed\n");
	    				connection.close();
	    			}
	    		} 
	    		else 
	    		{
	    			log("open failed\n");
	    		}
	    	}
	
	    	return false;
	    }
	    
	    private void set_checksum(byte[] buffer)
	    {
	    	// XORs the length field and payload (bytes 2 to length+3) together with the low
	    	// nibbles of bytes 0 and 1. The high nibble of the result goes to the top of byte 0
	    	// and the low nibble to the top of byte 1. Example: seq=1, type 2 and length 0 give
	    	// val=0^0^1^2=3, so byte 0 stays 0x01 and byte 1 becomes 0x32. Byte 1's high nibble
	    	// must be clear on entry because the result is ORed in.
	    	int len,val=0,i;
	    	
	    	len=(((int)(buffer[3]<<8))&0xff00);
	    	len|=buffer[2]&0xff;
	    	len+=4;
	    	val=0;
	    	for(i=2;i<len;i++)
	    	{
	    		val^=buffer[i];
	    	}
	    	val^=buffer[0]&0xf;
	    	val^=buffer[1]&0xf;
	    	buffer[0]=(byte)((buffer[0]&0xf)|(val&0xf0));
	    	buffer[1]|=((val<<4)&0xf0);
	    	
	    	return;
	    }
	    private int verify_checksum(byte[] buffer)
	    {
	    	int len;
	    	int val;
	    	int i;
	    	
	    	len=(((int)(buffer[3]<<8))&0xff00);
	    	len|=buffer[2]&0xff;
	    	len+=4;
	    	// Rejects a length field that would run past the buffer.
	    	if(len>buffer.length)
	    		return -1;
	    	val=0;
	    	for(i=2;i<len;i++)
	    	{
	    		val^=buffer[i];
	    	}
	    	val^=buffer[0]&0xf;
	    	val^=buffer[1]&0xf;
	    	
	    	// Rebuilds the stored checksum from the two high nibbles and compares it with the
	    	// recomputed one.
	    	if((val&0xff)!=((((buffer[1]>>4)&0xf)|(buffer[0]&0xf0))&0xff))
	    		return -1;
	    	
	    	// Strips the checksum nibbles so callers can compare byte 0 with seq and byte 1 with
	    	// the packet type directly.
	    	buffer[0]&=0xf;
	    	buffer[1]&=0xf;
	    	
	    	return 0;
	    }
	    /**
	     * Sends a 4-byte type-2 request with no payload and expects a 20-byte reply of type 2 with
	     * a matching seq; bytes 16 to 19 hold rx_left, little-endian. All three attempts use one
	     * seq. If all fail, it returns the first failure code: -1 send, -2 receive, -3 checksum,
	     * -4 seq, -5 type.
	     */
	    private int cmdStatus()
	    {
	    	byte[] status=new byte[65];
	    	int i,err=0,rx_buf=0;
	    	
	    	seq++;
	    	seq&=0xf;
	    	for(i=0;i<3;i++)
	    	{
	    		status[0]=seq;
	    		status[1]=2;
	    		status[2]=0;
	    		status[3]=0;
	    		
	    		set_checksum(status);
	    		ret=mDeviceConnection.bulkTransfer(mEndpointOut, status, 4, 300);
	    		
	    		if(ret!=4)
	    		{
	    			log("get status0 err:"+ret+" seq:"+seq+"\n");
	    			if(err==0)
	    				err=-1;
	    			// Clears any halt on both endpoints before the retry.
	    			cmdClear();
	    			continue;
	    		}
	    		
	    		ret=mDeviceConnection.bulkTransfer(mEndpointIn, status, 20, 300);
	    		
	    		if(ret!=20)
	    		{
	    			log("get status1 err:"+ret+" seq:"+seq+"\n");
	    			if(err==0)
	    				err=-2;
	    			cmdClear();
	    			continue;
	    		}
	    		ret=verify_checksum(status);
	    		if(ret!=0)
	    		{
	    			log("status verfiy err seq:"+seq+"\n");
	    			if(err==0)
	    				err=-3;
	    			continue;
	    		}
	    		if((status[0]&0xff)!=(seq&0xff))
	    		{
	    			log("status seq err:"+seq+" "+status[0]+"\n");
	    			if(err==0)
	    				err=-4;
	    			continue;
	    		}
	    	
	    		if(status[1]!=2)
	    		{
	    			log("status id err:"+status[1]+"\n");
	    			if(err==0)
	    				err=-5;
	    			continue;
	    		}
	    		rx_buf=0;
	  
	    		rx_buf|=status[16]&0xff;
	    		rx_buf|=((status[17]<<8)&0xff00);
	    		rx_buf|=((status[18]<<16)&0xff0000);
	    		rx_buf|=((status[19]<<24)&0xff000000);
	    		rx_left=rx_buf;
	    		return 0;
	    	}
	    	return err;
	    }

	    /**
	     * Sends a type-1 request whose 2-byte payload is the wanted length, capped at 508, then
	     * reads up to that length plus the 4-byte header. A type-1 reply copies its payload into
	     * buffer and returns the payload length. A type-2 reply is a status that refreshes rx_left
	     * and returns 0. Failures return the first error code, from -1 to -6, as in cmdStatus.
	     */
	    private int cmdBulkIn(byte[] buffer,int len)
	    {
	    	byte[] pkg=new byte[512];
	    	int i,err=0,tmp,rlen;
	    	
	    	if(len>508)
	    		tmp=508;
	    	else
	    		tmp=len;
	    	
	    	seq++;
	    	seq&=0xf;
	    	
	    	for(i=0;i<3;i++)
	    	{
	    		pkg[0]=seq;
	    		pkg[1]=1;
	    		pkg[2]=2;
	    		pkg[3]=0;
	    		
	    		pkg[4]=(byte)(tmp&0xff);
	    		pkg[5]=(byte)((tmp>>8)&0xff);
	    		
	    		set_checksum(pkg);
	    		
	    		ret=mDeviceConnection.bulkTransfer(mEndpointOut, pkg, 6, 300);
	    		
	    		if(ret!=6)
	    		{
	    			log("cmdBulkIn0 err:"+ret+" seq:"+seq+"\n");
	    			if(err==0)
	    				err=-1;
	    			cmdClear();
	    			continue;
	    		}
	    		ret=mDeviceConnection.bulkTransfer(mEndpointIn, pkg, tmp+4, 300);
	    		
	    		if(ret<0)
	    		{
	    			log("cmdBulkIn1 err:"+ret+" seq:"+seq+"\n");
	    			if(err==0)
	    				err=-2;
	    			cmdClear();
	    			continue;
	    		}
	    		
	    		ret=verify_checksum(pkg);
	    		if(ret<0)
	    		{
	    			log("cmdBulkIn verify err! seq:"+seq+"\n");
	    			if(err==0)
	    				err=-3;
	    			continue;
	    		}
	    		//device has not finish anythings, wrong seq
	    		if(pkg[0]!=seq)
	    		{
	    			log("cmdBulkIn id err:"+pkg[0]+" seq:"+seq+"\n");
	    			if(err==0)
	    				err=-4;
	    			cmdClear();
	    			continue;
	    		}
	    		//halt,get status
	    		if(pkg[1]==2)
	    		{
	    			rx_left=0;
		    		
		    		rx_left|=pkg[16]&0xff;
		    		rx_left|=((pkg[17]<<8)&0xff00);
		    		rx_left|=((pkg[18]<<16)&0xff0000);
		    		rx_left|=((pkg[19]<<24)&0xff000000);
	    			return 0;
	    		}
	    		
	    		if(pkg[1]!=1)
	    		{
	    			log("cmdBulkIn seq err:"+pkg[1]+"\n");
	    			
	    			if(err==0)
	    				err=-5;
	    			cmdClear();
	    			continue;
	    		}
	    		rlen=0;
	    		rlen|=pkg[2]&0xff;
	    		rlen|=(pkg[3]<<8)&0xff00;
	    		
	    		// The reported length must fit the request, the caller's buffer and the packet, or
	    		// the copy below could run past an array.
	    		if(rlen>tmp || rlen>buffer.length || rlen+4>pkg.length)
	    		{
	    			log("cmdBulkIn len err:"+rlen+" seq:"+seq+"\n");
	    			if(err==0)
	    				err=-6;
	    			cmdClear();
	    			continue;
	    		}
	    		
	    		for(i=0;i<rlen;i++)
	    			buffer[i]=pkg[4+i];
	    		
	    		return rlen;
	    	}
	    	return err;
	    		
	    }
	    /**
	     * Sends one type-0 data packet of up to 508 bytes and expects a type-2 status reply that
	     * refreshes rx_left. If the chunk exceeds the credit, cmdStatus fetches a fresh credit
	     * first and the chunk is cut to fit; zero credit returns 0 with nothing sent. Example:
	     * len=508 with rx_left=100 after the refresh sends 100 bytes and returns 100.
	     */
	    private int cmdBulkOut(byte[] buffer,int len)
	    {
	    	byte[] pkg=new byte[512];
	    	int i,err=0,tmp,j;
	    	
	    	if(len>508)
	    		tmp=508;
	    	else
	    		tmp=len;
	    	if(tmp>rx_left)
	    	{
	    		ret=cmdStatus();
	    		if(ret!=0) return ret;
	    		if(tmp>rx_left)
	    			tmp=rx_left;
	    	}
	    	if(tmp==0) return 0;
	    	
	    	seq++;
	    	seq&=0xf;
	    	
	    	for(i=0;i<3;i++)
	    	{
	    		pkg[0]=seq;
	    		pkg[1]=0;
	    		pkg[2]=(byte)(tmp&0xff);
	    		pkg[3]=(byte)((tmp>>8)&0xff);
	    		for(j=0;j<tmp;j++)
	    			pkg[4+j]=buffer[j];
		    		
	    		set_checksum(pkg);
	    		
	    		// Header and payload must go out in one transfer; anything shorter counts as a
	    		// failure.
	    		ret=mDeviceConnection.bulkTransfer(mEndpointOut, pkg, tmp+4, 300);
	    		
	    		if(ret!=tmp+4)
	    		{
	    			log("cmdBulkOut0 err:"+ret+" seq:"+seq+"\n");
	    			if(err==0)
	    				err=-1;
	    			cmdClear();
	    			continue;
	    		}

	    		ret=mDeviceConnection.bulkTransfer(mEndpointIn, pkg, 20, 300);
	    		
	    		if(ret<0)
	    		{
	    			log("cmdBulkOut1 err:"+ret+" seq:"+seq+"\n");
	    			if(err==0)
	    				err=-2;
	    			cmdClear();
	    			continue;
	    		}
	    		
	    		ret=verify_checksum(pkg);
	    		if(ret<0)
	    		{
	    			log("cmdBulkOut verify err! seq:"+seq+"\n");
	    			if(err==0)
	    				err=-3;
	    			continue;
	    		}
	    		
	    		if(pkg[1]!=2)
	    		{
	    			log("cmdBulkOut id err:"+pkg[1]+" seq:"+seq+"\n");
	    			if(err==0)
	    				err=-4;
	    			continue;
	    		}
	    		
	    		if(pkg[0]!=seq)
	    		{
	    			log("cmdBulkOut id err:"+pkg[1]+"\n");
	    			if(err==0)
	    				err=-5;
	    			cmdClear();
	    			continue;
	    		}
	    		    		
	    		rx_left=0;
	    		
	    		rx_left|=pkg[16]&0xff;
	    		rx_left|=((pkg[17]<<8)&0xff00);
	    		rx_left|=((pkg[18]<<16)&0xff0000);
	    		rx_left|=((pkg[19]<<24)&0xff000000);
	    		
	    		return tmp;
	    	}
	    	
	    	// All three attempts failed.
	    	return -1;
	    }
	    
	    //resume: clear the halt state of both endpoints
	    private int cmdClear()
	    {
				    
		    // Standard CLEAR_FEATURE request for ENDPOINT_HALT: request type 2 addresses an
		    // endpoint, request 1 is CLEAR_FEATURE, value 0 selects ENDPOINT_HALT, and the index
		    // is the endpoint address.
		    mDeviceConnection.controlTransfer(2 , 1, 0,
				    		mEndpointOut.getAddress(), null,0,300);
		    mDeviceConnection.controlTransfer(2 , 1, 0,
				    		mEndpointIn.getAddress(), null,0,300);
		    
	    	return 0;
	    }
		public void set_debug(Handler h)
		{
			mdebug=h;
		}
		/**
		 * Sends the text as what=1 to the handler given to set_debug; does nothing if none was
		 * set.
		 */
		private void log(String a)
		{
			if(mdebug==null) return;
			Message m=Message.obtain(mdebug, 1);
			m.obj=(Object)a;
			mdebug.sendMessage(m);
		}

}
