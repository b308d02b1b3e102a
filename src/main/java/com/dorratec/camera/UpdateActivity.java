/*
 * Lets the user compare the firmware version the connected gimbal reports with the version the
 * vendor server lists for that device, then downloads, checks and writes that firmware to the
 * device over Bluetooth. Version and changelog lookups run over HTTP, and their results reach the
 * UI only as MessageType messages posted to handler. The start button downloads the .ptz file,
 * which is verified and split into blocks. A device command then brings a 0xC107 status that turns
 * on data mode and starts a timer. From there, each update reply runs through the state machine in
 * handleUpdatePacket, which replaces lastCommand with the next packet until every block matches or
 * a check fails; resetUpdate tears all of this down.
 */
package com.dorratec.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

import okhttp3.Call;

public class UpdateActivity extends BaseActivity
{
    /**
     * Version from the last 0x0104 status packet, in the same integer form that formatVersion
     * renders.
     */
    int deviceVersion;
    public MyApplication app;

    /**
     * Version for this device name taken from ModelUpdate.json; it stays 0 until that lookup
     * matches, and handleStatusPacket relies on 0 to leave the label colour alone.
     */
    int remoteVersion;
    String remoteDate;

    /**
     * Receives the network, download and check results, posted as MessageType ordinals.
     */
    UpdateHandler2 handler = new UpdateHandler2(this);
    Button startButton;
    TextView currentVersionText;
    TextView lastVersionText;
    TextView changeDateText;

    /**
     * True from the start click until resetUpdate; it blocks a second start and keeps onResume
     * from re-querying the device while an update runs.
     */
    boolean updating = false;
    /**
     * Set once a JSON entry matches the device name; it gates the changelog request and keeps
     * onResume from fetching the JSON again.
     */
    boolean hasRemoteInfo = false;

    public SweetAlertDialog progressDialog = null;
    /**
     * Packet most recently built for the device; handleUpdatePacket accepts a reply only when its
     * first byte equals this packet's type byte at index 4.
     */
    byte[] lastCommand = new byte[7];
    /**
     * Per-index limits the device reports during the query phase, one IntQuad per index in index
     * order; state 3 compares them with blocks.
     */
    private ArrayList<IntQuad> sections = new ArrayList<IntQuad>();
    /**
     * Blocks parsed from the downloaded file, in file order; entry i pairs with sections entry i
     * and with packet index i + 1.
     */
    ArrayList<FirmwareBlock> blocks = new ArrayList<FirmwareBlock>();
    /**
     * Reset to 0 whenever a packet builder runs, and by onSendFinished; buildDataPacket also
     * resets replyCounter.
     */
    int sendCounter;
    int replyCounter;
    /**
     * 1-based index that fills the high nibble of packet types; blocks.get(packetIndex - 1) is the
     * block it names.
     */
    private int packetIndex;
    /**
     * Whole downloaded .ptz file; block offsets from parseBlocks point into it.
     */
    byte[] firmwareData;
    /**
     * Current step of the handleUpdatePacket state machine; downloadFirmware sets it to 0 before
     * the device is asked to enter update mode.
     */
    int state;
    /**
     * Number of full chunks of the current block already packed; it is also the sequence number
     * written into each data packet.
     */
    private int sentCount;
    /**
     * Created when the 0xC107 status arrives and cancelled by resetUpdate.
     */
    private Timer timer;
    private TransferTask transferTask;
    /**
     * Set when the first data chunk is built and cleared by resetUpdate.
     */
    public boolean transferring = false;
    /**
     * Allows one changelog request per visit; onResume clears it.
     */
    boolean changelogRequested = false;
    /**
     * Read only by onSendFinished, where it decides whether a send-finished broadcast resets
     * sendCounter.
     */
    boolean waitingAck = false;
    /**
     * Follows the activity lifecycle so that a disconnect while in the background shows no dialog.
     */
    boolean paused = true;

    /**
     * Page opened from the error dialog when the link drops during a transfer.
     */
    private final String changelogUrl = "http://www.vendor.example/index.php?m=content&c=index&a=show&catid=109&id=150";


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        app = (MyApplication)getApplication();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        RippleView logRipple = (RippleView) findViewById(R.id.log);

        currentVersionText = (TextView) findViewById(R.id.current_version);
        lastVersionText = (TextView) findViewById(R.id.last_version);
        changeDateText = (TextView) findViewById(R.id.change_date);
        startButton = (Button) findViewById(R.id.button_start);
        IconTextView back = (IconTextView) findViewById(R.id.back);

        back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) { finish(); }
        });

        // Starts an update only when the two version labels show different text and no update is
        // running.
        startButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (currentVersionText.getText() != null && !currentVersionText.getText().equals(lastVersionText.getText()))
                    if (!updating)
                    {
                        downloadFirmware();
                        startButton.setText(getString(R.string.update_end));
                        updating = true;
                        // One dialog serves download, verification and transfer: inProgress and
                        // the state machine rewrite its text, and resetUpdate cancels it.
                        progressDialog = new SweetAlertDialog(UpdateActivity.this, SweetAlertDialog.PROGRESS_TYPE);
                        progressDialog.setTitleText(getString(R.string.update_ptz_download));
                        progressDialog.setContentText(String.format(Locale.getDefault(), "%s %d%%", getString(R.string.update_downloading), 0));
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }
            }
        });

        logRipple.setOnRippleCompleteListener(new RippleCompleteListener()
        {
            @Override
            public void onRippleComplete(RippleView v)
            {
                // One request per visit, and only once the remote version is known.
                if (changelogRequested)
                    return;
                if (!hasRemoteInfo)
                    return;
                changelogRequested = true;
                String url;
                String language = getResources().getConfiguration().locale.getLanguage();
                // Any language code ending in "zh" gets the Chinese changelog; every other locale
                // gets English.
                if (language.endsWith("zh"))
                    url = "http://www.vendor.example/App/" + app.getDeviceName() + "/changelog-zh.txt";
                else
                    url = "http://www.vendor.example/App/" + app.getDeviceName() + "/changelog-en.txt";
                OkHttpUtils
                        .get()
                        .url(url)
                        .addHeader("Cache-Control", "no-cache")
                        .build()
                        .execute(new StringCallback()
                        {
                            @Override
                            public void onResponse(String response, int id)
                            {
                                sendLogMessage(response, id);
                            }

                            @Override
                            public void onError(Call call, Exception e, int id)
                            {
                                handler.sendEmptyMessage(MessageType.INTERNET_ERR.ordinal());
                            }

                            public void sendLogMessage(String response, int id)
                            {
                                // The text is not shown here; it goes to handler as the obj of an
                                // INTERNET_LOG message.
                                Message message = Message.obtain();
                                message.what = MessageType.INTERNET_LOG.ordinal();
                                message.obj = response;
                                UpdateActivity.this.handler.sendMessage(message);
                            }
                        });
            }
        });

        // The four GATT actions arrive through LocalBroadcastManager, so only broadcasts sent
        // inside this process reach gattReceiver, which stays registered until onDestroy.
        IntentFilter gattIntentFilter = new IntentFilter();
        gattIntentFilter.addAction("com.dorratec.gimbal.ACTION_GATT_RECEIVE");
        gattIntentFilter.addAction("com.dorratec.gimbal.ACTION_GATT_RECEIVE_UPDATE");
        gattIntentFilter.addAction("com.dorratec.gimbal.ACTION_GATT_DISCONNECTED");
        gattIntentFilter.addAction("com.dorratec.gimbal.ACTION_GATT_SEND_FINISH");
        LocalBroadcastManager.getInstance(this).registerReceiver(gattReceiver, gattIntentFilter);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        paused = false;
        if (!updating)
        {
            TextView deviceNameText = (TextView) findViewById(R.id.device_name);
            deviceNameText.setText(app.getDeviceName());
            // A new visit may load the changelog again.
            changelogRequested = false;
            // Asks the device for its version; the 0x0104 status that handleStatusPacket then
            // receives fills in the current-version label.
            app.sendCommand(0x01, 0x04, 0);
            // The model list is fetched at most once per activity instance and only while
            // Bluetooth is ready, so a later resume after connecting tries again.
            if (hasRemoteInfo || !app.isBluetoothReady())
                return;
            fetchModelJson();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattReceiver);
        // A download or transfer still running ends with the screen, and data mode with it.
        resetUpdate();
    }

    /**
     * Returns the screen to idle from any step: it dismisses the dialog, cancels a download still
     * in flight by its "ptz" tag, leaves data mode and stops the transfer timer. timer is not
     * cleared after cancelling, so a later call cancels the same timer and task again.
     */
    public void resetUpdate()
    {
        if (progressDialog != null)
        {
            progressDialog.cancel();
            progressDialog = null;
        }
        startButton.setText(getString(R.string.update_start));
        updating = false;
        OkHttpUtils.getInstance().cancelTag("ptz");
        transferring = false;
        app.setDataMode(false);
        if (timer != null)
        {
            timer.cancel();
            transferTask.cancel();
        }
    }

    /**
     * Fetches the file for remoteVersion into the external cache as Update.ptz and hands the
     * result to verification, parsing and the device command, in that order.
     */
    final void downloadFirmware()
    {
        final String cachePath = getExternalCacheDir().getPath();
        final String filename = "Update.ptz";

        // The folder and the file prefix are both the device name, and the version part comes from
        // formatVersion, e.g. 123 gives "_Firmware_V1.23.ptz".
        String url = "http://www.vendor.example/App/" +
                app.getDeviceName() +
                "/" + app.getDeviceName() + "_Firmware_" + formatVersion(remoteVersion) + ".ptz";

        OkHttpUtils.get()
                .url(url)
                .addHeader("Accept-Encoding", "identity")
                .addHeader("Cache-Control", "no-cache")
                .tag("ptz")
                .build()
                .execute(new FileCallBack(cachePath, filename)
                {
                    @Override
                    public void onResponse(File response, int id)
                    {
                        onFileDownloaded(response, id);
                    }

                    @Override
                    public void inProgress(float progress, long total, int id)
                    {
                        progressDialog.setTitleText(getString(R.string.update_ptz_download));
                        progressDialog.setContentText(String.format(Locale.getDefault(),
                                "%s %d%%", getString(R.string.update_downloading), (int) (100 * progress)));
                    }

                    @Override
                    public void onError(Call call, Exception e, int id)
                    {
                        handler.sendEmptyMessage(MessageType.INTERNET_ERR.ordinal());
                    }

                    // Failures at any step end with an INTERNET_ERR message and leave state and
                    // the device untouched.
                    public void onFileDownloaded(File f, int id)
                    {

                        FileInputStream fis = null;
                        try
                        {
                            fis = new FileInputStream(f);
                        } catch (FileNotFoundException e)
                        {
                            e.printStackTrace();
                            handler.sendEmptyMessage(MessageType.INTERNET_ERR.ordinal());
                            return;
                        }
                        try (FileInputStream in = fis)
                        {
                            // The buffer is sized from available() and filled by a single read; a
                            // read of 0 bytes counts as a failed download.
                            firmwareData = new byte[in.available()];
                            int count = in.read(firmwareData);
                            if (count == 0)
                            {
                                handler.sendEmptyMessage(MessageType.INTERNET_ERR.ordinal());
                                return;
                            }
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            handler.sendEmptyMessage(MessageType.INTERNET_ERR.ordinal());
                            return;
                        }
                        // DOWNLOAD_DONE is posted before verifyFirmware, which then posts its own
                        // CHECK_OK or CHECK_ERR.
                        handler.sendEmptyMessage(MessageType.INTERNET_DOWNLOAD_DONE.ordinal());
                        if (verifyFirmware())
                        {
                            parseBlocks();
                            // Reset before the device command, because the first handshake reply
                            // must be handled by case 0.
                            state = 0;
                            // handleStatusPacket starts the transfer when a status of type 0xC107
                            // arrives.
                            app.sendCommand(0x01, 0xC007, 0xA153);
                        }
                    }
                });
    }

    /**
     * Looks up the remote version and date for the connected device name; a match sets
     * hasRemoteInfo and posts INTERNET_JSON.
     */
    private void fetchModelJson()
    {
        OkHttpUtils
                .get()
                .url("http://www.vendor.example/App/ModelUpdate.json")
                .addHeader("Cache-Control", "no-cache")
                .build()
                .execute(new StringCallback()
                {
                    @Override
                    public void onResponse(String response, int id)
                    {
                        parseModelJson(response, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id)
                    {
                        handler.sendEmptyMessage(MessageType.INTERNET_ERR.ordinal());
                    }

                    public void parseModelJson(String response, int id)
                    {
                        // A plain text test skips parsing when the device name appears nowhere in
                        // the response.
                        if (!response.contains(app.getDeviceName()))
                            return;
                        Type type = new TypeToken<List<UpdateJson>>(){}.getType();
                        List<UpdateJson> list = new Gson().fromJson(response, type);
                        // The first entry whose device equals the name exactly wins; later
                        // duplicates are ignored.
                        for (UpdateJson item : list)
                        {
                            if (item.getDevice().equals(app.getDeviceName()))
                            {
                                remoteVersion = item.getVersion();
                                remoteDate = item.getDate();
                                hasRemoteInfo = true;
                                handler.sendEmptyMessage(MessageType.INTERNET_JSON.ordinal());
                                break;
                            }
                        }
                    }
                });
    }

    /**
     * Renders the integer as major, minor and patch digits: 123 gives "V1.23", 205 gives "V2.05"
     * and 1010 gives "V10.10".
     */
    String formatVersion(int version)
    {
        return "V" + version / 100 + "." + version % 100 / 10 + (version % 10);
    }

    /**
     * Accepts the file only if its first three bytes match, its 32-bit little-endian length field
     * at offset 4 equals the real file length, and the CRC16 of all but the last two bytes equals
     * the little-endian value stored in those two bytes. It posts PTZ_CHECK_OK or PTZ_CHECK_ERR
     * and returns the same outcome.
     */
    final boolean verifyFirmware()
    {
        int verCrc = readUint16(firmwareData, firmwareData.length - 2);
        int verFirmwareSize = readUint32(firmwareData, 4);
        int verCrcLength = firmwareData.length - 2;
        byte[] tmp = new byte[verCrcLength];
        if (firmwareData[0] == 0x50 && firmwareData[1] == 0x54 && firmwareData[2] == 0x5A)
        {
            if (verFirmwareSize != firmwareData.length)
            {
                handler.sendEmptyMessage(MessageType.PTZ_CHECK_ERR.ordinal());
                return false;
            }
            // tmp is exactly two bytes shorter than the file, so the stored CRC is left out of its
            // own check.
            System.arraycopy(firmwareData, 0, tmp, 0, firmwareData.length - 2);
            int ptzCrc = Crc16.compute(tmp);
            if (verCrc != ptzCrc)
            {
                handler.sendEmptyMessage(MessageType.PTZ_CHECK_ERR.ordinal());
                return false;
            }
            handler.sendEmptyMessage(MessageType.PTZ_CHECK_OK.ordinal());
            return true;
        }
        handler.sendEmptyMessage(MessageType.PTZ_CHECK_ERR.ordinal());
        return false;
    }

    /**
     * Reads a 16-bit block count at offset 8; records start at 16. Each record holds a 32-bit
     * record length, a 16-bit type at +4, the payload from +8 and a 16-bit checksum right after
     * the payload, and its length counts the 10 bytes around the payload. For a record at 16 with
     * length 1034, the payload is 1024 bytes at 24, the checksum is at 1048 and the next record is
     * at 1050.
     */
    final void parseBlocks()
    {
        int offset;
        // Cleared so that a second download does not append to the blocks of the first.
        blocks.clear();
        offset = 16;
        int count = readUint16(firmwareData, 8);

        for (int i = 0; i < count; i++)
        {
            FirmwareBlock block = new FirmwareBlock();
            block.setOffset(offset + 8);
            block.setSize(readUint32(firmwareData, offset) - 10);
            block.setType(readUint16(firmwareData, offset + 4));
            // Every block gets the same flags word, read from file offset 12 rather than from its
            // own record.
            block.setFlags(readUint16(firmwareData, 12));
            block.setChecksum(readUint16(firmwareData, block.getSize() + offset + 8));
            blocks.add(block);
            offset += block.getSize() + 10;
        }
    }

    /**
     * Little-endian: bytes {0x34, 0x12} give 0x1234.
     */
    private int readUint16(byte[] data, int index)
    {
        int byte1 = (data[index] & 0xFF);
        int byte2 = (data[index + 1] << 8) & 0xFF00;
        return byte1 | byte2;
    }

    /**
     * Little-endian; a top byte of 0x80 or more gives a negative int, since the result stays a
     * 32-bit int.
     */
    private int readUint32(byte[] data, int index)
    {
        int byte1 = (data[index] & 0xFF);
        int byte2 = (data[index + 1] << 8) & 0xFF00;
        int byte3 = (data[index + 2] << 16) & 0xFF0000;
        int byte4 = (data[index + 3] << 24) & 0xFF000000;

        return byte1 | byte2 | byte3 | byte4;
    }

    /**
     * Builds an 8-byte frame with a two-byte body: the header, length 2, the type byte, a zero
     * byte, then the CRC16 of those two body bytes, low byte first. The type byte puts the index
     * in the high nibble and the type in the low one, so index 2 and type 1 give 0x21.
     */
    private byte[] buildHandshake(int index, int type)
    {
        byte[] crcData = new byte[2];
        byte[] packet = new byte[8];
        packet[0] = 0x24; //帧头
        packet[1] = 0x3c;
        packet[2] = 0x02; //数据长度
        packet[3] = 0x00;
        packet[4] = (byte) (index << 4 | type); //类型
        packet[5] = 0x00;
        crcData[0] = packet[4];
        crcData[1] = packet[5];
        int crc = Crc16.compute(crcData);
        packet[6] = (byte) crc;
        packet[7] = (byte) (crc >> 8);
        // Each new command restarts sendCounter.
        sendCounter = 0;
        return packet;
    }

    /**
     * Builds a chunk frame that is the payload plus 10 bytes: length field 4 + payload length,
     * sequence number sum little-endian at bytes 6-7, payload from byte 8, and CRC over type,
     * zero, sequence and payload. A 128-byte chunk gives a 138-byte frame whose length field is
     * 132.
     */
    private byte[] buildDataPacket(int index, int type, int sum, byte[] value) {
        int size = value.length + 10;
        byte[] tmp = new byte[4 + value.length];
        byte[] packet = new byte[size];
        packet[0] = 0x24; //帧头
        packet[1] = 0x3c;
        packet[2] = (byte) (4 + value.length); //数据长度
        packet[3] = (byte) ((4 + value.length) >> 8);
        packet[4] = (byte) (index << 4 | type); //类型
        packet[5] = 0x00;
        tmp[0] = packet[4];
        tmp[1] = packet[5];
        packet[6] = (byte) sum;
        packet[7] = (byte) (sum >> 8);
        tmp[2] = packet[6];
        tmp[3] = packet[7];
        System.arraycopy(value, 0, packet, 8, value.length);
        System.arraycopy(value, 0, tmp, 4, value.length);
        int crc = Crc16.compute(tmp);
        packet[packet.length - 2] = (byte) crc;
        packet[packet.length - 1] = (byte) (crc >> 8);
        // Both counters restart with every new chunk.
        replyCounter = 0;
        sendCounter = 0;
        return packet;
    }

    /**
     * Builds a 12-byte frame that announces a block size as a 32-bit little-endian value at bytes
     * 6-9, with CRC over bytes 4-9; length 1024 is written as 00 04 00 00.
     */
    final byte[] buildLengthPacket(int index, int type, int length)
    {
        final int size = 12;
        byte[] crcSection = new byte[6];
        byte[] packet = new byte[size];
        packet[0] = 0x24; //帧头
        packet[1] = 0x3c;
        packet[2] = 6; //数据长度
        packet[3] = 0;
        packet[4] = (byte) (index << 4 | type); //类型
        packet[5] = 0x00;
        crcSection[0] = packet[4];
        crcSection[1] = packet[5];
        packet[6] = (byte) length;
        packet[7] = (byte) (length >> 8);
        packet[8] = (byte) (length >> 16);
        packet[9] = (byte) (length >> 24);
        crcSection[2] = packet[6];
        crcSection[3] = packet[7];
        crcSection[4] = packet[8];
        crcSection[5] = packet[9];
        int crc = Crc16.compute(crcSection);
        packet[size - 2] = (byte) crc;
        packet[size - 1] = (byte) (crc >> 8);
        sendCounter = 0;
        return packet;
    }

    /**
     * Writes only while the application is in data mode; otherwise the bytes are dropped without
     * notice.
     */
    final void sendToDevice(byte[] data)
    {
        if (app.isDataMode())
        {
            app.writeBytes(data);
        }
    }

    /**
     * A send-finished broadcast clears sendCounter only while waitingAck is set.
     */
    final void onSendFinished()
    {
        if (waitingAck)
        {
            sendCounter = 0;
        }
    }

    /**
     * Status frames carry a big-endian type at bytes 1-2 and value at bytes 3-4, unlike the
     * little-endian update frames. Type 0x0104 reports the device version, 0xC107 starts the
     * transfer, and any other type is ignored.
     */
    public void handleStatusPacket(byte[] data)
    {
        int value = (data[3] & 0xff) << 8 | data[4] & 0xff;
        int type = (data[1] & 0xff) << 8 | data[2] & 0xff;
        if (type == 0x0104)
        {
            deviceVersion = value;
            // Black when the versions are equal, orange when they differ and the remote version is
            // known; a remote version of 0 leaves the colour as it was.
            if (deviceVersion == remoteVersion)
                lastVersionText.setTextColor(getResources().getColor(R.color.black));
            else if (remoteVersion != 0)
                lastVersionText.setTextColor(getResources().getColor(R.color.orange));
            currentVersionText.setText(formatVersion(deviceVersion));
        }
        else if (type == 0xC107)
        {
            // Data mode is on before the timer starts, since sendToDevice writes nothing outside
            // it.
            app.startTransfer();
            app.setDataMode(true);
            // The index-1 query is answered into state 0; sections is emptied so that a repeated
            // update starts a fresh list.
            lastCommand = buildHandshake(0x01, 1);
            sections.clear();
            this.timer = new Timer();
            this.transferTask = new TransferTask(this);
            // The task first runs after 500 ms, then every 10 ms until resetUpdate cancels the
            // timer.
            this.timer.schedule(this.transferTask, 500, 10);
        }
    }

    /**
     * Each step reacts only to an answer to the packet it last built. Status is the low nibble of
     * byte 1 and value is little-endian at bytes 2-3. States 0-2 collect section limits for index
     * 1, 2 and on until a nonzero status, state 3 checks them against blocks, states 4-6 handle
     * block 1, and states 7-10 handle the rest. A block whose device checksum already matches is
     * skipped.
     */
    public void handleUpdatePacket(byte[] data)
    {
        if (data[0] == lastCommand[4])
        {
            byte status = (byte) (data[1] & 0x0f);
            int value = readUint16(data, 2);
            switch (state)
            {
                // No status check here; byte 12 feeds fourth and byte 14 feeds third, a pair later
                // compared with flags and type.
                case 0:
                    IntQuad section = new IntQuad();
                    section.first = readUint16(data, 6);
                    section.second = readUint16(data, 8);
                    section.fourth = readUint16(data, 12);
                    section.third = readUint16(data, 14);
                    sections.add(section);
                    lastCommand = buildHandshake(0x01, 4);
                    packetIndex = 1;
                    state++;
                    return;
                // A nonzero status leaves lastCommand unchanged, so this step waits for another
                // matching reply.
                case 1:
                    if (status == 0)
                    {
                        lastCommand = buildHandshake(++packetIndex, 1);
                        state++;
                    }
                    return;
                // Each successful answer adds a section and asks for the next index; the first
                // failure ends the list with packetIndex one past the last index answered.
                case 2:
                    if (status == 0)
                    {
                        section = new IntQuad();
                        section.first = readUint16(data, 6);
                        section.second = readUint16(data, 8);
                        section.fourth = readUint16(data, 12);
                        section.third = readUint16(data, 14);
                        sections.add(section);
                        lastCommand = buildHandshake(++packetIndex, 1);
                    }
                    else
                    {
                        // no section past the last one: the ready check's answer goes to state 3
                        lastCommand = buildHandshake(0x01, 4);
                        state++;
                    }
                    return;
                case 3:
                    if (status == 0)
                    {
                        // Steps back from the index that failed: if indexes 1-3 answered and 4
                        // failed, packetIndex becomes 3, the section count.
                        packetIndex--;
                        if (blocks.size() != sections.size())
                        {
                            progressDialog.setTitleText(getString(R.string.update_info));
                            progressDialog.setContentText(getString(R.string.update_no_match));
                            resetUpdate();
                            return;
                        }
                        // Each block needs type equal to third, flags equal to fourth and a size
                        // of at most first × second; first 128 and second 64 allow 8192 bytes.
                        for (int i = 0; i < packetIndex; i++)
                        {
                            if (!(blocks.get(i).getType() == sections.get(i).third && blocks.get(i).getFlags() == sections.get(i).fourth)
                                    || blocks.get(i).getSize() > sections.get(i).first * sections.get(i).second)
                            {
                                progressDialog.setTitleText(getString(R.string.update_info));
                                progressDialog.setContentText(getString(R.string.update_no_match));
                                resetUpdate();
                                return;
                            }
                        }
                        // Announces block 1; the value in the reply is then compared with that
                        // block's checksum.
                        lastCommand = buildLengthPacket(0x01, 3, blocks.get(0).getSize());
                        state++;
                    }
                    return;
                case 4:
                    if (status == 0)
                    {
                        // A different checksum means block 1 is rewritten; an equal one skips
                        // straight to the index-1 query of state 7.
                        if (value != this.blocks.get(0).getChecksum())
                        {
                            this.sentCount = 0;
                            state = 5;
                        }
                        else
                        {
                            lastCommand = buildHandshake(0x01, 4);
                            packetIndex = 1;
                            state = 7;
                            return;
                        }
                    }
                    else
                        return;
                    // checksum differs: start sending the first block right away
                case 5:
                    transferring = true;
                    // packetSum counts full chunks of first bytes. With a size of 1000 and first
                    // 128, chunks 0-6 carry 128 bytes each, then chunk 7 carries the remaining
                    // 104; a size that is an exact multiple ends with an empty payload.
                    int packetSum = this.blocks.get(0).getSize() / this.sections.get(0).first;
                    progressDialog.setTitleText(getString(R.string.menu_update));
                    progressDialog.setContentText(String.format(Locale.getDefault(), "%s %d%%", getString(R.string.update_program), (int) (100.0 * this.sentCount / packetSum)));
                    // One chunk is built per accepted reply, whatever its status.
                    if (this.sentCount < packetSum)
                    {
                        byte[] chunk = new byte[this.sections.get(0).first];
                        System.arraycopy(this.firmwareData, this.blocks.get(0).getOffset() + this.sentCount * this.sections.get(0).first, chunk, 0, chunk.length);
                        this.lastCommand = buildDataPacket(0x01, 2, this.sentCount, chunk);
                        this.sentCount++;
                    } else
                    {
                        byte[] lastChunk = new byte[this.blocks.get(0).getSize() % this.sections.get(0).first];
                        System.arraycopy(this.firmwareData, this.blocks.get(0).getOffset() + this.sentCount * this.sections.get(0).first, lastChunk, 0, lastChunk.length);
                        this.lastCommand = buildDataPacket(0x01, 2, this.sentCount, lastChunk);
                        state++;
                    }
                    return;
                case 6:
                    // A failure on the final chunk re-announces block 1 and sends it again from
                    // chunk 0.
                    if (status != 0)
                    {
                        lastCommand = buildLengthPacket(0x01, 3, blocks.get(0).getSize());
                        sentCount = 0;
                        state = 5;
                    }
                    else
                    {
                        lastCommand = buildHandshake(0x01, 4);
                        packetIndex = 1;
                        state++;
                    }
                    return;
                case 7:
                    if (status == 0)
                    {
                        // Moves on to block 2 once the index-1 query succeeds.
                        ++packetIndex;
                        lastCommand = buildLengthPacket(packetIndex, 3, blocks.get(packetIndex - 1).getSize());
                        state++;
                    }
                    return;
                case 8:
                    if (status == 0)
                    {
                        // A mismatch sets state 9 without building a chunk; lastCommand is still
                        // the length packet, so the first chunk is built when a further reply to
                        // it arrives.
                        if (value != this.blocks.get(this.packetIndex - 1).getChecksum())
                        {
                            this.sentCount = 0;
                            state++;
                        }
                        else
                        {
                            // If the last block already matches, a type-6 command is built and the
                            // dialog shows success; 50 ms later the labels are updated and the
                            // update is reset.
                            if (packetIndex == blocks.size())
                            {
                                lastCommand = buildHandshake(0x01, 6);
                                progressDialog.changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
                                new Handler().postDelayed(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        currentVersionText.setText(formatVersion(remoteVersion));
                                        lastVersionText.setTextColor(getResources().getColor(R.color.black));
                                        resetUpdate();
                                    }
                                }, 50);
                            }
                            else
                            {
                                // ++packetIndex runs before blocks.get(packetIndex - 1) in
                                // left-to-right evaluation, so the size sent is that of the newly
                                // announced block.
                                lastCommand = buildLengthPacket(++packetIndex, 3, blocks.get(packetIndex - 1).getSize());
                            }
                        }
                    }

                    return;
                case 9:
                    transferring = true;
                    // Same as state 5 but for block packetIndex, whose index also fills the high
                    // nibble of each frame's type.
                    packetSum = this.blocks.get(this.packetIndex - 1).getSize() / this.sections.get(this.packetIndex - 1).first;
                    progressDialog.setTitleText(getString(R.string.menu_update));
                    progressDialog.setContentText(String.format(Locale.getDefault(), "%s %d%%", getString(R.string.update_program), (int) (100.0 * this.sentCount / packetSum)));
                    if (this.sentCount < packetSum)
                    {
                        byte[] chunk = new byte[this.sections.get(this.packetIndex - 1).first];
                        System.arraycopy(this.firmwareData, this.blocks.get(this.packetIndex - 1).getOffset() + this.sentCount * this.sections.get(this.packetIndex - 1).first, chunk, 0, chunk.length);
                        this.lastCommand = buildDataPacket(this.packetIndex, 2, this.sentCount, chunk);
                        this.sentCount++;
                    }
                    else
                    {
                        byte[] lastChunk = new byte[this.blocks.get(this.packetIndex - 1).getSize() % this.sections.get(this.packetIndex - 1).first];
                        System.arraycopy(this.firmwareData, this.blocks.get(this.packetIndex - 1).getOffset() + this.sentCount * this.sections.get(this.packetIndex - 1).first, lastChunk, 0, lastChunk.length);
                        this.lastCommand = buildDataPacket(this.packetIndex, 2, this.sentCount, lastChunk);
                        state++;
                    }
                    return;
                case 10:
                    // A failure on the final chunk re-announces this block and sends it again from
                    // chunk 0.
                    if (status != 0)
                    {
                        lastCommand = buildLengthPacket(this.packetIndex, 3, blocks.get(this.packetIndex - 1).getSize());
                        sentCount = 0;
                        state = 9;
                    }
                    else
                    {
                        // Success either finishes as in state 8 or announces the next block and
                        // returns to state 8 to compare its checksum.
                        if (packetIndex == blocks.size())
                        {
                            lastCommand = buildHandshake(0x01, 6);
                            progressDialog.changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
                            new Handler().postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    currentVersionText.setText(formatVersion(remoteVersion));
                                    lastVersionText.setTextColor(getResources().getColor(R.color.black));
                                    resetUpdate();
                                }
                            }, 50);
                        }
                        else
                        {
                            lastCommand = buildLengthPacket(++packetIndex, 3, blocks.get(packetIndex - 1).getSize());
                            state = 8;
                        }
                    }
                    return;
            }
        }
    }

    /**
     * Sends the four local GATT actions to their handlers; received bytes come in an extra keyed
     * by the action name itself.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            switch (intent.getAction())
            {
                case "com.dorratec.gimbal.ACTION_GATT_DISCONNECTED":
                    // Tests the application's transfer flag, not this activity's transferring
                    // field; during a transfer the progress dialog becomes an error whose confirm
                    // button opens changelogUrl.
                    if (app.isTransferring())
                    {
                        progressDialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);
                        progressDialog.setTitleText(getString(R.string.update_failed));
                        progressDialog.setContentText(getString(R.string.update_interrupt));
                        progressDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog)
                            {
                                progressDialog.cancel();
                                Intent intent = new Intent(UpdateActivity.this, WebViewActivity.class);
                                intent.putExtra("Url", changelogUrl);
                                intent.putExtra("Title", "Tools");
                                startActivity(intent);
                            }
                        });
                    }
                    else
                    {
                        // Outside a transfer, a short error dialog appears only while the screen
                        // is in the foreground.
                        if (!paused)
                        {
                            final SweetAlertDialog dialog = new SweetAlertDialog(UpdateActivity.this, SweetAlertDialog.ERROR_TYPE);
                            dialog.setTitleText(context.getString(R.string.ble_disconnected));
                            dialog.setContentText(getString(R.string.ble_dis_content));
                            dialog.show();
                            new Handler().postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // The dialog may already have been closed by the user, so it
                                    // is cancelled only if it is still showing.
                                    if (dialog.isShowing())
                                        dialog.cancel();
                                }
                            }, 1000);
                        }
                    }
                    break;
                case "com.dorratec.gimbal.ACTION_GATT_SEND_FINISH":
                    onSendFinished();
                    break;
                case "com.dorratec.gimbal.ACTION_GATT_RECEIVE":
                    byte[] data = intent.getByteArrayExtra("com.dorratec.gimbal.ACTION_GATT_RECEIVE");
                    handleStatusPacket(data);
                    break;
                case "com.dorratec.gimbal.ACTION_GATT_RECEIVE_UPDATE":
                    byte[] updateData = intent.getByteArrayExtra("com.dorratec.gimbal.ACTION_GATT_RECEIVE_UPDATE");
                    handleUpdatePacket(updateData);
                    break;
            }
        }
    };
}
