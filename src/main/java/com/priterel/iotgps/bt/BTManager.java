/*
 * Manages a single Bluetooth LE link to a GPS/OBD device and exposes it as a framed packet channel
 * with a firmware-upload mode. connect() scans for an advertised name, connects through a bound
 * BluetoothLeService and, once services are discovered, picks notify, write and read
 * characteristics by UUID. The service reports link changes back through onBTState, which updates
 * the flags and can schedule reconnects. Incoming bytes go to the listener and to a ReceiveParser
 * whose parsed packets are forwarded. While a firmware update is active, incoming bytes instead
 * drive a block-by-block upload protocol with CRC-16, ACK/NAK and retries.
 */
package com.priterel.iotgps.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

/**
 * Acts as the service's BTListener and the parser's ReceiveListener, so both report back into this
 * object, which then relays to its own listeners.
 */
public class BTManager implements BTListener, ReceiveListener {
    private final String TAG ="BTManager";
    private static final long SCAN_PERIOD = 10000;
    private static final int CMD_RETURN_TIMEOUT = 5000;

    //블루투스정보
    public  static String BTNAME = "IOT GPS";

    /**
     * These UUIDs are compared against upper-cased characteristic UUIDs, so a value passed to
     * connect(btname, uuid, isReConnect) must be upper case to match.
     */
    public static  String UUID_NOTIFY = "F000C0E1-0451-4000-B000-000000000000";
    private static  String UUID_READ = "F000C0E1-0451-4000-B000-000000000000";
    private static  String UUID_WRITE = "F000C0E1-0451-4000-B000-000000000000";

    /**
     * Volatile so the double-checked locking in getInstance sees a fully built instance.
     */
    private static volatile BTManager singletonInstance = null; //싱글톤

    //BT 통신
    private boolean isLog = true;
    /**
     * While false, receiveTest does nothing.
     */
    private boolean isTest = false;

    private Context context = null;
    private Handler handler = null;

    private BluetoothAdapter m_BluetoothAdapter = null;
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    private BluetoothLeService mBluetoothLeService;
    /**
     * Stored by connect(address) even when the service is not yet bound, so onServiceConnected and
     * reConnect can reuse it.
     */
    private String deviceAddress = "";
    private EnumBTState enumBTState = EnumBTState.disconnected;
    private boolean btConnected = false;
    private boolean btScanning = false;
    private boolean isReConnect = false;
    private boolean obdConnected = false;

    //상태 전달용
    private BTListener btListener = null;
    /**
     * Set when a connect is requested before the service is bound; onServiceConnected then replays
     * connect(deviceAddress).
     */
    private boolean isConnectOnServiceConnected = false;
    //통신 파서
    private ReceiveParser receiveParser = null;
    //외부전달용
    private ReceiveListener receiveListener = null;
    public void setReConnect(boolean isReConnect){
        this.isReConnect = isReConnect;
    }
    public void setBtListener(BTListener listener){
        btListener = listener;
    }
    public void setReceiveParserListener(ReceiveListener listener){
        receiveListener = listener;
    }

    /**
     * Creates the instance only on the first call; later calls ignore their arguments and return
     * the existing one.
     */
    public static BTManager getInstance(Context context, Handler handler){
        if(singletonInstance == null){
            synchronized (BTManager.class){
                if(singletonInstance == null){
                    singletonInstance = new BTManager(context,handler);
                }
            }
        }

        return singletonInstance;
    }
    /**
     * Returns null until the two-argument getInstance has run or after releaseInstance.
     */
    public static BTManager getInstance(){
        return singletonInstance;
    }
    /**
     * exit() also clears singletonInstance; setting it to null here covers the case where exit was
     * never reached.
     */
    public static void releaseInstance(){
        synchronized (BTManager.class){
            if(singletonInstance != null){
                singletonInstance.exit();
            }
            singletonInstance = null;
        }
    }
    /**
     * Binds the service with a new Handler, so this constructor must run on a thread with a
     * Looper.
     */
    public BTManager(Context context){
        init(context, new Handler());
    }
    public BTManager(Context context, Handler handler){
        init(context, handler);
    }
    // 초기화
    public void init(Context context, Handler handler){
        // Field initializers such as utilLog, mServiceConnection and the Runnables have already
        // run, so they are usable here.
        this.context = context;
        this.handler = handler;
        utilLog.init("bt","cubeBox/log");
        //통신 설정
        receiveParser = new ReceiveParser();
        receiveParser.setListener(this);
        receiveParser.start();

        BluetoothManager btManager =
                (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        m_BluetoothAdapter = btManager.getAdapter();
        Intent gattServiceIntent = new Intent(this.context, BluetoothLeService.class);
        // Binding is asynchronous; mBluetoothLeService stays null until onServiceConnected, and
        // connect(address) defers until then.
        boolean rst = this.context.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        if(isLog)addLog("bindService result=" + rst);
    }
    public EnumBTState getEnumBTState(){
        return enumBTState;
    }
    public boolean isBtConnected(){
        return btConnected;
    }
    public boolean isOBDConnected(){
        return obdConnected;
    }
    public String getDeviceAddress(){
        return deviceAddress;
    }
    public void exit(){
        // Cleared first so a disconnected state reported after disconnect() does not start
        // reConnect again.
        isReConnect = false;
        handler.removeCallbacks(reConnectRunnable);
        handler.removeCallbacks(stopLeScanRunnable);
        stopScan();
        disconnect();
        try {
            context.unbindService(mServiceConnection);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        try{ if(singletonInstance != null)singletonInstance.finalize();
        } catch (Throwable throwable) {throwable.printStackTrace();}
        mBluetoothLeService = null;
        singletonInstance = null;
        // The parser is stopped last, after the link is closed, so no further packets are pushed
        // to a stopped parser from this path.
        receiveParser.exit();
        utilLog.close();
    }



    //connect
    public void connect(String btname, String uuid, boolean isReConnect){
        // Same UUID is used for notify, read and write, so one characteristic can take all three
        // roles.
        BTNAME = btname;
        UUID_NOTIFY = uuid;
        UUID_READ = uuid;
        UUID_WRITE = uuid;
        this.isReConnect = isReConnect;
        connect();
    }

    //connect
    public void connect(){
        if(isLog)addLog("connect : btScanning = " + btScanning + ", btConnected = " + btConnected);
        // Already connected means nothing to do; the scan is not restarted.
        if(btConnected){
            return;
        }
        //재스켄인데 이미 스켄중인경우
        if(btScanning){
            // A repeated call during a scan only pushes the scan timeout SCAN_PERIOD (10 s)
            // further out instead of starting a second scan.
            handler.removeCallbacks(stopLeScanRunnable);
            handler.postDelayed(stopLeScanRunnable,SCAN_PERIOD);
        }else{//아닌경우.
            scanLeDevice();
        }
    }
    /**
     * Returns false both when the service is not bound yet (connect is deferred) and when the
     * service rejects the request.
     */
    public boolean connect(String address){
        if(isLog)addLog("connect = " + address);
        this.deviceAddress = address;
        //서비스연결
        if(mBluetoothLeService == null){
            if(isLog)addLog("mBluetoothLeService == null");
            isConnectOnServiceConnected = true;
            return false;
        }
        boolean result = mBluetoothLeService.connect(deviceAddress);
        if(isLog)addLog("Connect request result=" + result);

        return result;
    }

    //resConnect
    private Runnable reConnectRunnable = new Runnable() {
        @Override
        public void run() {
            reConnect();
        }
    };
    /**
     * Retries every 20 s: each run disconnects, connects to the last address and reposts itself,
     * until btConnected is true or the service is gone.
     */
    private void reConnect(){
        handler.removeCallbacks(reConnectRunnable);
        if(mBluetoothLeService == null || btConnected)return;
        disconnect();
        connect(deviceAddress);
        handler.postDelayed(reConnectRunnable,20000); //20초후에 다시 연결시도
    }
    //disconnect
    public void disconnect(){
        // Flags are cleared at once; the service's later state callback does not need to arrive
        // for isBtConnected to read false.
        btConnected = false;
        obdConnected = false;
        if(mBluetoothLeService!= null)mBluetoothLeService.disconnect();
    }



    //BT service 질의
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            if(isLog)addLog("onServiceConnected componentName = " + componentName);
            // The binder is cast to the service's LocalBinder, so the service must live in the
            // same process.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) iBinder).getService();
            if (!mBluetoothLeService.initialize(BTManager.this)) {
                Log.e(TAG, "Unable to initialize Bluetooth");
            }
            if(isLog)addLog("deviceAddress = " + deviceAddress);
            // Replays a connect that arrived before binding, using the address stored then.
            if(isConnectOnServiceConnected)connect(deviceAddress);
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            if(isLog)addLog("onServiceDisconnected componentName = " + componentName);
            // Afterwards connect(address) and reConnect do nothing until the service is bound
            // again.
            mBluetoothLeService = null;
        }
    };

    //BT 스켄
    private Runnable stopLeScanRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs SCAN_PERIOD after the scan starts unless a matching device cancelled it first.
            stopScan();
            // Reports disconnected straight to btListener without onBTState, so the reconnect
            // logic in onBTState is not triggered by a scan that found nothing.
            if(enumBTState == EnumBTState.scanning){//스켄인데 끝났는데 서비스 조회 시작안하면 스켄을 끊는다.
                enumBTState = EnumBTState.disconnected;
                if(btListener != null)btListener.onBTState(enumBTState);
            }
        }
    };
    private void scanLeDevice(){
        // Goes through onBTState so listeners see scanning; the switch there has no case for it.
        onBTState(EnumBTState.scanning);
        handler.postDelayed(stopLeScanRunnable, SCAN_PERIOD);
        btScanning = true;
        // The callback is built once and reused for later scans and for stopLeScan.
        if(mLeScanCallback == null){
            setLeScanCallback();
        }
        m_BluetoothAdapter.startLeScan(mLeScanCallback);
        if(isLog)addLog("start bt scan");
    }
    private void stopScan(){
        btScanning = false;
        m_BluetoothAdapter.stopLeScan(mLeScanCallback);
        if(isLog)addLog("stop bt scan");
    }
    private void setLeScanCallback(){
        mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                // Advertisements without a name cannot be matched against BTNAME and are skipped.
                if (device == null || device.getName() == null) {
                    return;
                }
                if(isLog)addLog("device=" + device.getName() +" "+  BTNAME);
                //입력받은 이름과 일치하는 경우
                if(device.getName().equals(BTNAME)){
                    //조회를 멈추고 연결을 시도한다.
                    handler.removeCallbacks(stopLeScanRunnable);
                    // The match is exact and case-sensitive; the timeout is cancelled before
                    // stopping so stopLeScanRunnable does not later reset the state.
                    stopScan();
                    connect(device.getAddress());
                }
            }
        };
    }

    //Gatt service 조회
    private BluetoothGattCharacteristic mNotifyCharacteristic;
    /**
     * Set by setGattServices; sendData needs mWriteCharacteristic and does nothing while it is
     * null.
     */
    private BluetoothGattCharacteristic mWriteCharacteristic;
    private BluetoothGattCharacteristic mReadCharacteristic;
    /**
     * Checks every characteristic of every service; a later match overwrites an earlier one for
     * the same role. Returns true if any role matched, false for a null list or no matches.
     */
    private boolean setGattServices(List<BluetoothGattService> gattServices) {
        if(isLog)addLog("displayGattServices gattServices = " + gattServices);

        if (gattServices == null) return false;
        boolean rst = false;

        for (BluetoothGattService gattService : gattServices) {

            // Loops through available Characteristics.

            for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                String charUuid = gattCharacteristic.getUuid().toString();
                // Only the low byte of the properties is kept; it is used only for logging here.
                byte properties = (byte)gattCharacteristic.getProperties();
                Log.e(TAG, "UUID = " + charUuid.toUpperCase() + " "
                        + UUID_NOTIFY + " " + properties +" " + (properties & BluetoothGattCharacteristic.PROPERTY_WRITE)
                        + (properties & BluetoothGattCharacteristic.PROPERTY_READ)+ (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY));

                if(isLog)addLog("UUID = " + charUuid.toUpperCase() + " "
                        + UUID_NOTIFY + " " + properties +" " + (properties & BluetoothGattCharacteristic.PROPERTY_WRITE) +
                        " "+(properties & BluetoothGattCharacteristic.PROPERTY_READ)+ " "+(properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY));
                //Notify
                if(charUuid.toUpperCase().equals(UUID_NOTIFY)) {
                    // Notifications are enabled on every characteristic that matches, so incoming
                    // data arrives via onChanged or onReceive.
                    mNotifyCharacteristic = gattCharacteristic;
                    mBluetoothLeService.setCharacteristicNotification(mNotifyCharacteristic,true);
                    rst = true;
                    if(isLog)addLog("NOTIFY OK");
                }
                //WRITE
                if(charUuid.toUpperCase().equals(UUID_WRITE)) {
                    mWriteCharacteristic = gattCharacteristic;
                    if(isLog)addLog("WRITE OK");
                    rst = true;
                }
                //READ
                if(charUuid.toUpperCase().equals(UUID_READ)) {
                    mReadCharacteristic = gattCharacteristic;
                    if(isLog)addLog("READ OK");
                    rst =true;
                }


            }

        }

        return rst;
    }
    //테스트용
    public void receiveTest(byte[] buf){
        // Pushes the bytes into the parser as if received, bypassing Bluetooth.
        if(isTest) receiveParser.push(buf, buf.length);
    }
    //전송 실제 전송 로직 함수
    public boolean sendData(byte[] buf) {
        int nLength;
        boolean rst = false;
        int retry = 0;
        // Returns the result of the last write only; an empty buffer never enters the loop and
        // returns false.
        if(isLog)addLog("TX"+buf.length);


        // Nothing is sent until services were discovered and the write characteristic was found.
        if((mWriteCharacteristic!=null) && (mBluetoothLeService != null) && (mBluetoothLeService.mBluetoothGatt!=null)) {
            nLength = buf.length;
            byte tempBuffer[] = new byte[nMtu]; //최대 전송 설정한 Mtu 까지 사용가능.
            // The loop runs once per started nMtu bytes. Example: 45 bytes with nMtu 20 goes out as
            // 20, 20 and 5 bytes; 20 bytes as one chunk.
            for (int i=0;i*nMtu<nLength;++i){
                // Only the final partial chunk gets a shorter array, sized to the bytes left.
                if((i+1)*nMtu>buf.length){
                    tempBuffer = new byte[buf.length-nMtu*i];
                }else{
                    tempBuffer = new byte[nMtu];
                }

                System.arraycopy(buf,nMtu*i,tempBuffer,0,tempBuffer.length);
                mWriteCharacteristic.setValue(tempBuffer);
                if (mWriteCharacteristic.getService() == null) return false;
                if (!isBtConnected()) return false;
                // The 10 ms pause after each write gives the stack time between queued writes.
                rst = mBluetoothLeService.mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
                Log.e("rtn", rst + " ");
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // A failed write repeats the same chunk, up to 100 times in a row (about 1 s); then
                // the send fails. The loop also leaves early when the service is gone or the link
                // drops.
                if(!rst){
                    if(++retry > 100) break;
                    --i;
                }else retry = 0;
            }
        }


        // A false result covers a missing characteristic, an empty buffer or more than 100 failed
        // retries in a row.
        if(isLog)addLog("send "+(rst?"ok":"fail"));
        return rst;
    }

    //수신 콜백들
    @Override
    public void onReceive(byte[] buf) {
        // Firmware-update mode takes these bytes exclusively; onChanged has no such check and
        // always feeds the parser.
        if(isLog)addLog("RX"+buf.length);
        if(FWUpdating){
            onRcvFWUpdatePacket(buf);
            return;
        }

        //사용자 콜백
        if(btListener != null)btListener.onReceive(buf);
        //통신 패킷 파서에 전달
        if(receiveParser != null)receiveParser.push(buf, buf.length);
    }

    @Override
    public void onChanged(byte[] buf) {
        if(isLog)addLog("RX"+buf.length);
        //사용자 콜백
        if(btListener != null)btListener.onChanged(buf);
        //통신 패킷 파서에 전달
        if(receiveParser != null)receiveParser.push(buf, buf.length);

    }
    /**
     * Largest payload per write; 20 is the payload of the default 23-byte ATT MTU.
     */
    private int nMtu = 20;
    @Override
    public void setBleMtu(int mtu) {
        // Subtracts the 3-byte ATT write header, so an MTU of 23 gives 20 and an MTU of 185 gives
        // 182.
        nMtu = mtu - 3;
    }

    @Override
    public void onBTState(EnumBTState state) {
        // The listener is told the new state before the flags below change, so during that call
        // isBtConnected can still show the old value.
        enumBTState = state;

        if(btListener != null)btListener.onBTState(enumBTState);
        if(isLog)addLog(enumBTState.toString());
        switch (enumBTState){
            // With auto-reconnect on, a lost link immediately starts the 20 s reconnect cycle.
            case disconnected: //끊김
                btConnected = false;
                obdConnected = false;
                //자동재연결 모드시 다시 연결한다.
                if(isReConnect)reConnect();
                break;
            case gatt_connected:
                // The reconnect posted here only checks again after 20 s; reConnect returns at
                // once if the link is still up.
                btConnected = true;
                if(isReConnect){
                    handler.postDelayed(reConnectRunnable,20000); //20초후에 다시 연결시도
                }

                break;
            case services_discovered:
                btConnected = true;
                // On a successful characteristic lookup the listener gets services_discovered and
                // then service_connected in turn.
                if(mBluetoothLeService!=null && setGattServices(mBluetoothLeService.getSupportedGattServices())){
                    enumBTState = EnumBTState.service_connected;
                    if(isLog)addLog(enumBTState.toString());
                    if(btListener != null)btListener.onBTState(enumBTState);
                }
                break;
        }
    }
    //수신된 패킷을 외부에 전달해준다.
    @Override
    public void onReceivedPacket(byte[] buf,int size) {
        //로그인 타이머 삭제
        handler.removeCallbacks(loginTimeOutRunnable);

        //외부 전달용
        if(receiveListener != null){
            // Called by the ReceiveParser with a complete packet; any packet also cancels a
            // pending login timeout.
            receiveListener.onReceivedPacket(buf, size);
        }
    }

    //로그인 타임아웃
    private Runnable loginTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            // Reports the failure directly to btListener without the flag handling in onBTState.
            enumBTState = EnumBTState.obd_logging_fail;
            if(btListener != null){
                btListener.onBTState(enumBTState);
            }
        }
    };

    //응답용
    public void sendAck(byte cap,boolean isOk) {
        // The ACK payload is one byte: 0x21 for success, 0x22 for failure.
        send(cap, new byte[]{isOk?(byte)0x21:(byte)0x22});
    }
    //전송용
    public boolean send(byte cap,byte[] buf){
        // The framed bytes from getBuf go through sendData, so MTU chunking and retries apply to
        // every frame.
        ComFrame sf = new ComFrame();

        sf.makeFrame(cap, buf);

        return sendData(sf.getBuf());
    }
    //이하 임시로그
    private Util_Log utilLog = new Util_Log();
    public void addLog(String msg){
        // Each message goes to logcat, to utilLog and to the handler as what 0 with the text under
        // "log".
        Log.d(TAG, msg);
        utilLog.addLog(msg, true, true);
        // Posting through the handler lets the handler's owner show the log on its own thread
        // whatever thread logged.
        Message message = new Message();
        message.what = 0;
        message.getData().putString("log",msg);
        handler.sendMessage(message);
    }

    int odbTripCount = 0;

    ///////////////////////////////////////////////////////////////////
    // FW 업데이트 관련
    ///////////////////////////////////////////////////////////////////
    private boolean FWUpdating = false; //fw 업데이트 모드
    /**
     * Read by isRcvFWUpdatePacket; only startFWUpdate resets it here.
     */
    private boolean rcvFWUpdatePacket = false; //fw 업데이트에서의 fw 받은 패킷이 있다.
    /**
     * Collects the device's text reply during the STX check; allocated once at 1024 bytes by
     * startFWUpdate.
     */
    private byte[] fwBuf; //fw받은 스트림이 모인 곳
    private int fwBufRcvLen = 0;
    private byte[] fwFileBuf;
    private int fwSendTotal = 0;
    /**
     * Index of the last block sent; -1 means the upload has not started, so the first ACK begins
     * at block 0.
     */
    private int fwSendPos = -1;
    /**
     * Counts NAKs since the last STX, not only consecutive ones; more than 20 fails the update.
     */
    private int fwRetry = 0;
    private FWUpdateListener fwUpdateListener; //콜백용.
    /**
     * These values are the ASCII control codes SOH, STX, ETX, EOT, ACK and NAK.
     */
    private final byte FW_U_SOH = 0x01;
    private final byte FW_U_STX = 0x02;
    private final byte FW_U_ETX = 0x03;
    private final byte FW_U_EOT  = 0x04;
    private final byte FW_U_ACK = 0x06;
    private final byte FW_U_NAK  = 0x15;
    private final String FW_U_OK = "OK";
    private final String FW_UPDATE_CMD = "Sample OBD";
    private long fwSendTime;

    /**
     * File bytes per block; each block packet is this plus 5 bytes (SOH, two block-number bytes,
     * two CRC bytes), 17 in all.
     */
    private final int FW_U_DATA_SIZE = 12;
    //최소 조작 갭 간격
    private final long FW_U_SEND_MIN_TIME = 100;

    //fw업데이트 상태여부
    public boolean isFWUpdating(){
        return FWUpdating;
    }
    //fw 업데이트에서의 명령어가 하나 받아져야된다.
    public boolean isRcvFWUpdatePacket(){
        return rcvFWUpdatePacket;
    }
    //fw 업데이트 모드 시작
    public void startFWUpdate(){
        // Must be called before firmware bytes arrive, since onRcvFWUpdatePacket and checkFWSTX
        // use fwBuf.
        FWUpdating = true;
        rcvFWUpdatePacket = false;
        if(fwBuf == null)fwBuf = new byte[1024];
        fwBufRcvLen = 0;
    }
    //fw 업데이트 모드 종료
    public void endFWUpdate(){
        FWUpdating = false;
    }

    //fw파일 설정
    public void setFWFile(byte[]buf){
        fwFileBuf = buf;
        //소수점 잘림을 방지하기위해 float로 casting 후 올림.
        fwSendTotal = (int) Math.ceil(fwFileBuf.length/(float)FW_U_DATA_SIZE);
        // Example: a 30-byte file gives ceil(30 / 12) = 3 blocks, sent as positions 0, 1 and 2.
        fwSendPos = -1;
    }
    //fw 업데이트 콜백 설정
    public void setFwUpdateListener(FWUpdateListener listener) {
        this.fwUpdateListener = listener;
    }
    //STX 확인 중 여부
    private boolean isSTXChecking = false;
    //fw업데이트 모드에서 받아진 패킷 처리.
    private void onRcvFWUpdatePacket(byte[] buf) {

        // Dispatches on the first byte only; a packet split across notifications is handled per
        // piece.
        if(buf == null || buf.length < 1) return;
        switch (buf[0]){
            case FW_U_STX:
                // STX restarts the handshake from scratch, clearing the position, collected bytes
                // and NAK count.
                fwSendPos = -1;
                fwBufRcvLen = 0;
                fwRetry = 0;
                isSTXChecking = true;
                checkFWSTX(buf);
                break;
            case FW_U_NAK:
                // A NAK resends the current block, since fwSendPos is unchanged.
                fwRetry++;
                if(fwRetry > 20) {
                    fwUpdateListener.onFWUpdateState(FWUpdateListener.EnumFWUPDATEState.fail);
                }else{
                    sendFW();
                }
                break;
            case FW_U_ACK:
                //fw업데이트 완료
                if(fwSendPos == fwSendTotal -1){
                    // An ACK for the last block finishes the upload; with an empty file the total
                    // is 0, so the very first ACK does this.
                    sendData(new byte[]{FW_U_EOT,FW_U_EOT}); //fw업데이트 완료 알림 패킷
                    fwUpdateListener.onFWUpdateState(FWUpdateListener.EnumFWUPDATEState.end);
                    endFWUpdate();
                //fw업데이트 중
                }else{
                    // The first ACK after the handshake reports fw_sending and waits 1 s before
                    // block 0; the sleep blocks the calling thread.
                    if(fwSendPos == -1){
                        fwUpdateListener.onFWUpdateState(FWUpdateListener.EnumFWUPDATEState.fw_sending); // 업데이트 시작알림
                        fwSendTime = System.currentTimeMillis();
                        try {
                            // The calling thread is blocked here, so nothing else on that thread
                            // runs for this second.
                            Thread.sleep(1000);
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    // Advances only on ACK, so every block must be acknowledged before the next is
                    // sent.
                    fwSendPos ++;
                    sendFW();
                }
                break;
            //그외는 문자로 받아오는 부분이므로 STX체크중이라면 STX체크를 한다.
            default:
                // Bytes not starting with a control code are handshake text and count toward the
                // 14-byte check only while it is pending.
                if(isSTXChecking)checkFWSTX(buf);
                break;
        }

    }
    private void sendFW(){
        // The position callback fires only after a successful write.
        if(sendFWFile()){
            fwSendTime = System.currentTimeMillis();
            fwUpdateListener.onFWFileSend(fwSendPos,fwSendTotal);
        }
    }
    //fw업데이트 연결이 적합한지 체크한다.
    private void checkFWSTX(byte[]buf){
        // Copying is clipped to the free space in fwBuf, so extra bytes after 1024 are dropped,
        // not overflowed.
        int copyLen = Math.min(buf.length, fwBuf.length - fwBufRcvLen);
        if(copyLen > 0){
            System.arraycopy(buf,0,fwBuf, fwBufRcvLen,copyLen);
            fwBufRcvLen += copyLen;
        }
        // The device's reply is judged once 14 bytes arrived; "OK" is sent only if byte 13 is ETX,
        // but start is reported either way.
        if(fwBufRcvLen >= 14){
            //fw업데이트 연결이 맞다면 "OK"를 보낸다.
            if(fwBuf[13] == FW_U_ETX){
                sendData(FW_U_OK.getBytes());
            }
            isSTXChecking = false;
            fwUpdateListener.onFWUpdateState(FWUpdateListener.EnumFWUPDATEState.start);
        }
    }
    //실제 fw 파일 전송 로직
    private byte[]fwSendBuf;
    private boolean sendFWFile() {
        // The 17-byte buffer is reused and zeroed each time, so a short last block is padded with
        // zeros before the CRC.
        if(fwSendBuf == null)fwSendBuf = new byte[FW_U_DATA_SIZE+5];
        Arrays.fill(fwSendBuf, (byte) 0);
        fwSendBuf[0] = FW_U_SOH; //StartHeader

        // Block number high and low bytes; for example position 300 gives 1 and 44.
        fwSendBuf[1] = fwSendPos<1?(byte) 0x00 : (byte) (fwSendPos / 256); //블록 번호 상위 바이트
        fwSendBuf[2] = fwSendPos<1?(byte) 0x00 : (byte) (fwSendPos % 256); //블록 번호 하위 바이트
        //최대 FW_U_DATA_SIZE 할당하지만 보내려는 파일이 최대패킷보다 작을경우도 있기 때문에 아래와 같이 보내려는 사이즈를 구한다.
        int nSize = (fwSendPos == fwSendTotal -1 && fwFileBuf.length%FW_U_DATA_SIZE != 0)? (fwFileBuf.length%FW_U_DATA_SIZE):FW_U_DATA_SIZE;

        // Example with a 30-byte file: position 2 copies 30 % 12 = 6 bytes from offset 24, and the
        // CRC still covers the full zero-padded block.
        System.arraycopy(fwFileBuf,fwSendPos*FW_U_DATA_SIZE,fwSendBuf,3,nSize);
        // The CRC covers the 3 header bytes and the 12 data bytes, 15 in all, and is stored high
        // byte first in the last two bytes.
        long nCRC16 = Cal_CRC16(fwSendBuf, 0, FW_U_DATA_SIZE+3/*header부분*/);
        addLog(Long.toHexString(nCRC16));
        fwSendBuf[FW_U_DATA_SIZE + 3]= (byte) ((nCRC16 >> 8));
        fwSendBuf[FW_U_DATA_SIZE + 4] = (byte)(nCRC16&0x00FF);

        return sendData(fwSendBuf);

    }

    /**
     * CRC-16 with polynomial 0x1021 and start value 0 over in_len bytes from in_pos.
     */
    long Cal_CRC16(byte[] in_buf, int in_pos, int in_len) {
        int i;
        long crc;

        //===============================================
        // CRC 16 계산
        crc = 0x00;
        long end = (in_len + in_pos);
        for (i=in_pos;i<end;i++ ){
            crc = UpdateCRC16(crc,in_buf[i]);
        }
        // Two zero bytes are fed after the data so the register ends holding the remainder of the
        // message times 2^16.
        crc = UpdateCRC16(crc,(byte)0);
        crc = UpdateCRC16(crc,(byte)0);

        crc = crc & 0x0000FFFF;
        //===============================================

        return crc;
    }
    /**
     * Builds and sends block 0 of the current file; setFWFile must have been called first.
     */
    public void testCRC(){
        fwSendPos = 0;
        sendFWFile();
    }
    long UpdateCRC16(long crc, byte a){
        // The 0x100 bit acts as a sentinel: after 8 left shifts it reaches 0x10000 and ends the
        // loop, so exactly 8 data bits are processed.
        long bid = 0x100 | (a & 0x000000FF);

        // Each pass moves the next data bit, most significant first, into the low bit of crc; for
        // a = 0x80 the first pass adds 1.
        while(true) {

            // crc 왼쪽 시프트
            crc <<= 1;
            // bid 왼쪽 시프트
            bid <<= 1;

            //bid의 최상위 비트를 crc로 옮긴다
            if((bid & 0x100) != 0) crc++;

            //crc 자리올림이 생기면 다항식으로 나눈다
            if((crc & 0x10000) != 0) {
                // A bit shifted out past bit 15 means the polynomial divides, so 0x1021 is XORed
                // in; bits above 16 never reach the low 16 bits.
                crc ^= 0x1021;
            }

            //check bid carry
            if((bid & 0x10000) != 0) break;
        }

        // Only the low 16 bits are returned; the higher bits left from earlier shifts are dropped.
        return crc & 0xFFFF;
    }
}
