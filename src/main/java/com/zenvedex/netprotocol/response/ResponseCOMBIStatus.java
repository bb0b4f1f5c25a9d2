/*
 * Decodes a 49-byte status reply into 23 integer readings. After the 7-byte lead-in the content is
 * a fixed run of fields at hard-coded offsets. Most are two-byte values read with
 * ByteUtil.byte2short; the two percentages and four status codes are single bytes, switchstatus is
 * four bytes read with byte2Int, and loadpower fills the last two bytes. Fields are written only
 * when the inherited status is 0 and the length matches exactly; otherwise each keeps its previous
 * value.
 */
package com.zenvedex.netprotocol.response;

import com.zenvedex.utils.ByteUtil;

public class ResponseCOMBIStatus extends ResponseParseBase {

    private int generatorinputvoltage;//发电机输入电压
    private int generatorinputfrequency;//发电机输入频率
    private int gridinputvoltage;//市电输入电压
    private int gridinputfrequency;//市电输入频率
    private int inputcurrent;//电流输入电流
    private int outputvoltage;//输出电压
    private int outputfrequency;//输出频率
    private int outputcurrent;//输出电流
    private int outputpower;//输出功率
    private int outputloadpercentage;//输出负载百分比
    private int chargecurrent;//充电电流
    private int chargecurrentpercentage;//充电电流百分比
    private int chargevoltage;//充电电压
    private int heatsinktemperature;//散热器温度
    private int machineintemperature;//机内温度
    private int voltagechangertemperature;//变压器温度
    private int batterytemperature;//电池温度
    private int fanstatus;//风扇状态
    private int cfworkstatus;//外控工作状态
    private int chargerworkstatus;//充电器工作状态
    private int groupcontrolstatus;//群控状态
    private int switchstatus;//开关状态
    private int loadpower;//负载功率

    public int getGeneratorinputvoltage() {
        return generatorinputvoltage;
    }

    public int getGeneratorinputfrequency() {
        return generatorinputfrequency;
    }

    public int getGridinputvoltage() {
        return gridinputvoltage;
    }

    public int getGridinputfrequency() {
        return gridinputfrequency;
    }

    public int getInputcurrent() {
        return inputcurrent;
    }

    public int getOutputvoltage() {
        return outputvoltage;
    }

    public int getOutputfrequency() {
        return outputfrequency;
    }

    public int getOutputcurrent() {
        return outputcurrent;
    }

    public int getOutputpower() {
        return outputpower;
    }

    public int getOutputloadpercentage() {
        return outputloadpercentage;
    }

    public int getChargecurrent() {
        return chargecurrent;
    }

    public int getChargecurrentpercentage() {
        return chargecurrentpercentage;
    }

    public int getChargevoltage() {
        return chargevoltage;
    }

    public int getHeatsinktemperature() {
        return heatsinktemperature;
    }

    public int getMachineintemperature() {
        return machineintemperature;
    }

    public int getVoltagechangertemperature() {
        return voltagechangertemperature;
    }

    public int getBatterytemperature() {
        return batterytemperature;
    }

    public int getFanstatus() {
        return fanstatus;
    }

    public int getCfworkstatus() {
        return cfworkstatus;
    }

    public int getChargerworkstatus() {
        return chargerworkstatus;
    }

    public int getGroupcontrolstatus() {
        return groupcontrolstatus;
    }

    public int getSwitchstatus() {
        return switchstatus;
    }

    public int getLoadpower() {
        return loadpower;
    }

    @Override
    protected void parseContentData(byte[] contentDataBytes) {
        if (getResponseStatus() == 0){
            // 49 is the 7 lead-in bytes plus 42 bytes of fields. Those are nine two-byte values at
            // 7–24, a byte at 25, two bytes at 26–27, a byte at 28, two bytes at 29–30, four
            // two-byte temperatures at 31–38, four status bytes at 39–42, four bytes at 43–46 and
            // two bytes at 47–48. Any other length, longer or shorter, skips the whole block.
            if (contentDataBytes != null && contentDataBytes.length == 49) {
                // A fresh two-byte buffer is made before each copy. Each offset is the previous
                // offset plus the previous field's width, so adding or widening a field means
                // shifting every later offset and the length check.
                byte[] bytes = new byte[2];
                System.arraycopy(contentDataBytes,7,bytes,0,2);
                // byte2short is assigned to a short elsewhere in this package, so its result fits
                // in a short. Every two-byte reading therefore lies in -32768..32767 once widened
                // to int.
                generatorinputvoltage = ByteUtil.byte2short(bytes);
                bytes = new byte[2];
                System.arraycopy(contentDataBytes,9,bytes,0,2);
                generatorinputfrequency = ByteUtil.byte2short(bytes);
                bytes = new byte[2];
                System.arraycopy(contentDataBytes,11,bytes,0,2);
                gridinputvoltage = ByteUtil.byte2short(bytes);
                bytes = new byte[2];
                System.arraycopy(contentDataBytes,13,bytes,0,2);
                gridinputfrequency = ByteUtil.byte2short(bytes);
                bytes = new byte[2];
                System.arraycopy(contentDataBytes,15,bytes,0,2);
                inputcurrent = ByteUtil.byte2short(bytes);
                bytes = new byte[2];
                System.arraycopy(contentDataBytes,17,bytes,0,2);
                outputvoltage = ByteUtil.byte2short(bytes);
                bytes = new byte[2];
                System.arraycopy(contentDataBytes,19,bytes,0,2);
                outputfrequency = ByteUtil.byte2short(bytes);
                bytes = new byte[2];
                System.arraycopy(contentDataBytes,21,bytes,0,2);
                outputcurrent = ByteUtil.byte2short(bytes);
                bytes = new byte[2];
                System.arraycopy(contentDataBytes,23,bytes,0,2);
                outputpower = ByteUtil.byte2short(bytes);
                // A single Java byte is signed, so the widening to int sign-extends it. For
                // example, a raw 0xC8 is stored as -56, not 200.
                outputloadpercentage = contentDataBytes[25];

                bytes = new byte[2];
                System.arraycopy(contentDataBytes,26,bytes,0,2);
                chargecurrent = ByteUtil.byte2short(bytes);
                // This percentage is a single byte, like outputloadpercentage, and is
                // sign-extended in the same way. That is why chargevoltage starts at 29 rather
                // than 30.
                chargecurrentpercentage = contentDataBytes[28];
                bytes = new byte[2];
                System.arraycopy(contentDataBytes,29,bytes,0,2);
                chargevoltage = ByteUtil.byte2short(bytes);

                // The four temperatures are consecutive two-byte values at 31–32, 33–34, 35–36 and
                // 37–38, read in the same way as the other readings.
                bytes = new byte[2];
                System.arraycopy(contentDataBytes,31,bytes,0,2);
                heatsinktemperature = ByteUtil.byte2short(bytes);
                bytes = new byte[2];
                System.arraycopy(contentDataBytes,33,bytes,0,2);
                machineintemperature = ByteUtil.byte2short(bytes);
                bytes = new byte[2];
                System.arraycopy(contentDataBytes,35,bytes,0,2);
                voltagechangertemperature = ByteUtil.byte2short(bytes);
                bytes = new byte[2];
                System.arraycopy(contentDataBytes,37,bytes,0,2);
                batterytemperature = ByteUtil.byte2short(bytes);

                // Four single-byte codes sit at offsets 39–42, and each is sign-extended to int as
                // it is stored.
                fanstatus = contentDataBytes[39];
                cfworkstatus = contentDataBytes[40];
                chargerworkstatus = contentDataBytes[41];
                groupcontrolstatus = contentDataBytes[42];

                // This is the only four-byte field, so its buffer is sized 4 and the next field
                // starts at 43 + 4 = 47.
                bytes = new byte[4];
                System.arraycopy(contentDataBytes,43,bytes,0,4);
                switchstatus = ByteUtil.byte2Int(bytes);

                bytes = new byte[2];
                // Bytes 47–48 are the last two of the 49-byte array.
                System.arraycopy(contentDataBytes,47,bytes,0,2);
                loadpower = ByteUtil.byte2short(bytes);
            }
        }
    }
}
