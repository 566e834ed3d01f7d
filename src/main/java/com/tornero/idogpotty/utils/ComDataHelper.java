/*
 * Builds outgoing command frames as byte arrays and parses incoming replies given as
 * dash-separated decimal strings. Each builder writes 0xaa, a type byte, a payload length byte,
 * the payload and then 0x55. A reply goes through toInteger, and then a scan finds the first index
 * where the head, type, XOR checksum, tail and inner payload length all check out. getData returns
 * that payload directly, while each callback method runs the same scan through getMyData and posts
 * the payload on RxBus with its own event id. One shared instance from getInstance holds the type
 * codes and frame markers.
 */
package com.tornero.idogpotty.utils;

import android.annotation.SuppressLint;
import android.util.Log;

import com.tornero.idogpotty.event.DataBeanEvent;
import com.xiaowei.core.rx.RxBus;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ComDataHelper {
    private static ComDataHelper comDataHelper=null;
    /**
     * Compared by checkHead with the first byte of an incoming frame; outgoing frames begin with
     * 0xaa instead.
     */
    private int head=0xfe;
    /**
     * Compared by checkTail with the byte just after the checksum.
     */
    private int tail=0xff;
    private int start=0xbb;
    private int end=0x55;
    /**
     * Event ids posted with each parsed payload; each callback method pairs one of them with a
     * type code below.
     */
    public static final int MSG_CLEAN = 1001;
    public static final int MSG_ADD_LOO = 1002;
    public static final int MSG_CLEAN_FREQUENCY = 1003;
    public static final int MSG_BIND = 1004;
    public static final int MSG_START_UPGRADE = 1005;
    public static final int MSG_UPGRADE_STEP_SECOND = 1006;
    public static final int MSG_FACTORY_DATA_RESET = 1007;
    public static final int MSG_UPGRADE_3518 = 1008;

    /**
     * Type codes written at byte 1 by the builders that use them, and matched at offset 4 of an
     * incoming frame. Because they are public and non-final, changing one affects both directions.
     */
    public int type_clean=0x01;
    public int type_add_loo=0x02;
    public int type_clean_set=0x03;
    public int type_bind=0x04;
    public int type_start_upgrade=0x30;
    public int upgrade_step_second=0x31;
    public int factory_data_reset=0x07;
    public int type_upgrade_3518=0x55;

    /**
     * Created on the first call and reused after that.
     */
    public static ComDataHelper getInstance(){
        if (comDataHelper==null){
            comDataHelper=new ComDataHelper();
        }
        return comDataHelper;
    }


    public  byte [] buildCleanCMD(){
        byte [] data={(byte)0xaa,(byte)type_clean,0x01,0x01,0x55};
        return data;
    }
    public  byte [] startUpgradeCMD(){
        byte [] data={(byte)0xaa,(byte)type_start_upgrade,0x00,0x55};
        return data;
    }
    public  byte [] prepareUpgradeCMD(){
        byte [] data={(byte)0xaa,(byte)0x32,0x00,0x55};
        return data;
    }
    /**
     * Sends the size as three big-endian bytes, so any bits above 24 are dropped. For example,
     * 70000 is 0x011170 and goes out as 01 11 70.
     */
    public  byte [] fileSizeCMD(int filesize){
        byte [] data={(byte)0xaa,(byte)0x33,0x03, 
                (byte) ((filesize>>16)&0xff),
        		(byte) ((filesize>>8)&0xff),(byte)(filesize&0xff),0x55};
        return data;
    }

    /**
     * Clamped so the single count byte cannot wrap: 300 is sent as 255 and -3 as 0.
     */
    public  byte [] buildAddLooCMD(int num){
        if (num>255){
            num=255;
        }else if (num<0){
            num=0;
        }
        byte [] data={(byte)0xaa,(byte)type_add_loo,0x01,(byte)(num&0xff),0x55};
        return data;
    }
    /**
     * Only the low 8 bits of each argument are sent, so 256 goes out as 0.
     */
    public  byte [] buildCleanSetCMD(int alarmType,int stayNum){
        byte [] data={(byte)0xaa,(byte)type_clean_set,0x02,(byte)(alarmType&0xff),(byte)(stayNum&0xff),0x55};
        return data;
    }
    /**
     * The payload is the four header bytes followed by buf, so the length byte is buf.length+4 and
     * the frame is buf.length+8 bytes long. The byte cast keeps only the low 8 bits of that
     * length.
     */
    public  byte [] upgrade3518CMD(byte [] buf,byte operatType,byte mType,byte versionStart,byte versionEnd){
        byte [] data=new byte[buf.length+8];
        data[0]=(byte)0xaa;
        data[1]=0x50;
        data[2]=(byte)(buf.length+0x04);
        data[3]=operatType;
        data[4]=mType;
        data[5]=versionStart;
        data[6]=versionEnd;
        for (int i=0;i<buf.length;i++){
            data[i+7]=buf[i];
        }
        data[buf.length+7]=0x55;
        return data;
    }

    public  byte [] buildBingStateCMD(int state){
        byte [] data={(byte)0xaa,(byte)type_bind,0x01,(byte)(state&0xff),0x55};
        return data;
    }
    public  byte [] getFirmwareVersionCMD(){
        byte [] data={(byte)0xaa,(byte)0x06,0x00,0x55};
        return data;
    }
    public  byte [] resetCMD(){
        byte [] data={(byte)0xaa,(byte)factory_data_reset,0x00,0x55};
        return data;
    }

    /**
     * Each callback pairs the type code expected in the reply with the event id to post. It
     * returns at once, and any post comes later from getMyData's worker thread.
     */
    public void getCleanCallback(String msg){
        getMyData(msg,type_clean,MSG_CLEAN);
    }
    public void getAddLooCallback(String msg){
        getMyData(msg,type_add_loo,MSG_ADD_LOO);
    }
    public void getCleanSetCallback(String msg){
        getMyData(msg,type_clean_set,MSG_CLEAN_FREQUENCY);
    }
    public void getBindCallback(String msg){
        getMyData(msg,type_bind,MSG_BIND);
    }
    public void getStartUpgrade(String msg){
        getMyData(msg,type_start_upgrade,MSG_START_UPGRADE);
    }
    public void iapUpdateStep(String msg){
        getMyData(msg,upgrade_step_second,MSG_UPGRADE_STEP_SECOND);
    }
    public void factoryDataReset(String msg){
        getMyData(msg,factory_data_reset,MSG_FACTORY_DATA_RESET);
    }
    public void deviceUpgrade3518(String msg){
        getMyData(msg,type_upgrade_3518,MSG_UPGRADE_3518);
    }
    /**
     * Each call parses on a newly created single-thread executor, so the event is posted off the
     * caller's thread; the executor is shut down once its one task has run. Only the first frame
     * passing every check is posted, as an array of the payload length followed by the payload.
     * Nothing is posted when no frame matches.
     */
    private void getMyData(String msg,final int type,final int msgType){
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A malformed msg makes toInteger throw here, on the executor's thread rather than
                // the caller's.
                int [] data=toInteger(msg);
                if (data!=null){
                    for (int i=0;i<data.length;i++){
                        if (checkHead(data,i) && checkType(data,i,type)){
                            int length=checkLength(data,i);
                            if (checkSum(data,length,i) && checkTail(data,i,length) && checkPayload(data,i)){
                                int realLength=data[i+5];
                                int [] myData=new int[realLength+1];
                                myData[0]=realLength;
                                System.arraycopy(data,i+6,myData,1,realLength);
                                RxBus.getInstance().post(new DataBeanEvent(msgType,myData));
                                return;
                            }
                        }
                    }
                }
            }
        });
        // shutdown lets the queued task run to the end and then stops the thread; it does not wait
        // for the task.
        executor.shutdown();
    }
    /**
     * Logs the first len values in hex, masked to one byte each and not zero-padded.
     */
    private void logHex(int [] buf,int len){
        StringBuffer sb=new StringBuffer();
        for (int i=0;i<len;i++){
            String s=Integer.toHexString(buf[i]&0xff);
            sb.append(s+" ");
        }
        Log.d("idogpotty","buf: "+sb.toString());
    }
    /**
     * Synchronous form of getMyData; it returns null when no frame matches. With type 1, the input
     * "254-4-0-0-1-1-0-255" passes: the XOR of 0,0,1,1 is 0, which matches index 6, and index 7 is
     * 255, so the result is {1, 0}.
     */
    public int[] getData(int type,String msg){
        int myData[]=null;
        int [] data=toInteger(msg);
        if (data!=null){
            for (int i=0;i<data.length;i++){
                if (checkHead(data,i) && checkType(data,i,type)){
                    int length=checkLength(data,i);
                    if (checkSum(data,length,i) && checkTail(data,i,length) && checkPayload(data,i)){
                        // The byte after the type gives the payload size, and checkPayload has
                        // already kept the copy inside the array.
                        int realLength=data[i+5];
                        myData=new int[realLength+1];
                        myData[0]=realLength;
                        System.arraycopy(data,i+6,myData,1,realLength);
                        break;
                    }
                }
            }
        }
        return myData;
    }
    /**
     * Converts a reply string into two-digit hex strings via toInteger and toHex; null or empty
     * input gives null.
     */
    private static String[] initData(String msg) {
        String [] data=null;

        if (msg!=null && !msg.equals("")){
            int [] sValue=toInteger(msg);
            int [] r=toHex(sValue);
            data=new String[r.length];
            for (int i=0;i<r.length;i++){
                data[i]=String.format("%02x",r[i]);
            }
        }
        return data;
    }
    /**
     * Splits on '-' and parses each piece as a decimal number, so "254-4-0" gives {254, 4, 0}. A
     * null string or a non-numeric piece throws.
     */
    public static int[] toInteger(String s) {
        String[] sValue = s.split("-");
        int[] r = new int[sValue.length];
        for (int i = 0; i < sValue.length; i++) {
            r[i] = Integer.valueOf(sValue[i]);
        }
        return r;
    }
    /**
     * Keeps the first, third and last two values, and merges each pair of character codes in
     * between into one value, setting index 1 to the merged count. For example, {a,b,c,52,49,d,e}
     * gives {a,2,c,65,d,e}. Input shorter than 4 gives null.
     */
    public static int[] toHex(int[] v) {
        int[] result=null;
        if (v.length>=4){
            result=new int[(v.length-5)/2+5];
            result[0]=v[0];
            result[1]=result.length-4;
            result[2]=v[2];
            result[result.length-2]=v[v.length-2];
            result[result.length-1]=v[v.length-1];
            for (int i=3;i<v.length-2;i+=2){
                result[(i-3)/2+3]=s2h(v[i])*16+s2h(v[i+1]);
            }
        }
        return result;
    }
    /**
     * Maps the character code of a hex digit in either case to its value, e.g. 97 ('a') to 10; any
     * other code gives 0.
     */
    public static int s2h(int v){
        int r=0;
        if (v>=48 && v<=57){
            r=v-48;
        }
        if (v>=(97) && v<=(102)){
            r=v-(97)+10;
        }
        if (v>=65 && v<=70){
            r=v-65+10;
        }
        return r;
    }

    /**
     * No bounds check is needed because callers only pass i below data.length.
     */
    private boolean checkHead(int [] data, int i){
        return data[i]==head?true:false;
    }
    private boolean checkType(int[] data, int i, int type) {
        // Guards the index read at offset 4.
        if (i+4>=data.length){
            return false;
        }
        return data[i+4]==type?true:false;
    }
    /**
     * The byte after the head counts the bytes covered by the checksum, starting at offset 2.
     */
    private int checkLength(int [] data,int i){
        return data[i+1];
    }
    private boolean checkSum(int [] data,int length,int i){
        // Rejects a negative length, or one that would put the checksum or the tail at i+3+length
        // past the end.
        if (length<0 || length>=data.length-(i+3)){
            return false;
        }
        int sum=data[i+2];
        // XORs length bytes from offset 2. With length 0 the start byte is compared with itself
        // and passes.
        for (int k=1;k<length;k++){
            sum=sum ^ data[i+2+k];
        }
        return sum==data[i+2+length]?true:false;
    }
    private boolean checkTail(int [] data,int i,int length){
        // Always in range because checkSum has already bounded length.
        return data[i+3+length]==tail?true:false;
    }
    private boolean checkPayload(int [] data,int i){
        // Guards the size byte at offset 5.
        if (i+5>=data.length){
            return false;
        }
        int realLength=data[i+5];
        // The payload at offset 6 must fit in the rest of the array; a size of 0 is allowed.
        return realLength>=0 && realLength<=data.length-(i+6);
    }

    @SuppressLint("DefaultLocale")
    public  String bytesToHexString(byte[] bArray) {
        StringBuilder sb = new StringBuilder(bArray.length);
        String sTemp;
        for (int i = 0; i < bArray.length; i++) {
            sTemp = Integer.toHexString(0xFF & bArray[i]);
            if (sTemp.length() < 2)
                sb.append(0);
            sb.append(sTemp.toUpperCase());
        }
        return sb.toString();
    }

    //16进制转byte[]
    public  byte[] hexStringToBytes(String hexString) {
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        hexString = hexString.toUpperCase();
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
        }
        return d;
    }

    /**
     * Same pairing as hexStringToBytes but into ints, so "0aFF" gives {10, 255} rather than a
     * negative byte.
     */
    public  int[] hexStringToInts(String hexString) {
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        hexString = hexString.toUpperCase();
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        int[] d = new int[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            d[i] = charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1])&0xff;
        }
        return d;
    }
    /**
     * Returns the character's position in the uppercase digit table.
     */
    private byte charToByte(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }
}
