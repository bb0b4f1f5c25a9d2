/*
 * Holds the decoded fields of a fixed-layout 90-byte status message. The overridden
 * parseContentData copies single bytes at fixed offsets from 7 through 89 into int fields, and
 * joins two byte pairs into battery voltage values through ByteUtil.byte2short. The parse runs
 * only when getResponseStatus from ResponseParseBase already reports 0x00; otherwise every field
 * keeps the value it had. The getters return whatever the last accepted parse or a setter stored.
 * The seven setters let callers overwrite single PWM positions and relay states after parsing,
 * until the next accepted parse replaces them.
 */
package com.zenvedex.netprotocol.response;

import com.zenvedex.utils.ByteUtil;

/**
 * Class containing the parsed contents of an XCM16 status response.
 */
public class ResponseXCM16Status extends ResponseParseBase {
  /**
   * Six PWM output states from content bytes 7 to 12, one byte each. Every field filled from a
   * single byte is stored as a sign-extended int, so a wire value of 0xFF reads back as -1 and
   * 0x80 as -128, never as 255 or 128.
   */
  private int pwm1outputstatus;
  private int pwm2outputstatus;
  private int pwm3outputstatus;
  private int pwm4outputstatus;
  private int pwm5outputstatus;
  private int pwm6outputstatus;

  /**
   * Six PWM output positions from bytes 13 to 18. Setters exist only for positions 1, 4, 5 and 6,
   * so positions 2 and 3 change only through parsing.
   */
  private int pwm1outputposition;
  private int pwm2outputposition;
  private int pwm3outputposition;
  private int pwm4outputposition;
  private int pwm5outputposition;
  private int pwm6outputposition;

  /**
   * Sixteen relay states from bytes 19 to 34, in order, so relay n sits at byte 18 + n; for
   * example relay 16 is at byte 34.
   */
  private int relay1outputstatus;
  private int relay2outputstatus;
  private int relay3outputstatus;
  private int relay4outputstatus;
  private int relay5outputstatus;
  private int relay6outputstatus;
  private int relay7outputstatus;
  private int relay8outputstatus;
  private int relay9outputstatus;
  private int relay10outputstatus;
  private int relay11outputstatus;
  private int relay12outputstatus;
  private int relay13outputstatus;
  private int relay14outputstatus;
  private int relay15outputstatus;
  private int relay16outputstatus;

  /**
   * Thirty-two expansion relay states from bytes 35 to 66, so expansion relay n sits at byte 34 +
   * n; for example expansion relay 32 is at byte 66.
   */
  private int expandrelay1outputstatus;
  private int expandrelay2outputstatus;
  private int expandrelay3outputstatus;
  private int expandrelay4outputstatus;
  private int expandrelay5outputstatus;
  private int expandrelay6outputstatus;
  private int expandrelay7outputstatus;
  private int expandrelay8outputstatus;
  private int expandrelay9outputstatus;
  private int expandrelay10outputstatus;
  private int expandrelay11outputstatus;
  private int expandrelay12outputstatus;
  private int expandrelay13outputstatus;
  private int expandrelay14outputstatus;
  private int expandrelay15outputstatus;
  private int expandrelay16outputstatus;
  private int expandrelay17outputstatus;
  private int expandrelay18outputstatus;
  private int expandrelay19outputstatus;
  private int expandrelay20outputstatus;
  private int expandrelay21outputstatus;
  private int expandrelay22outputstatus;
  private int expandrelay23outputstatus;
  private int expandrelay24outputstatus;
  private int expandrelay25outputstatus;
  private int expandrelay26outputstatus;
  private int expandrelay27outputstatus;
  private int expandrelay28outputstatus;
  private int expandrelay29outputstatus;
  private int expandrelay30outputstatus;
  private int expandrelay31outputstatus;
  private int expandrelay32outputstatus;

  /**
   * Three water level readings from bytes 67, 68 and 69, widened from signed bytes with no
   * scaling.
   */
  private int waterlevel1;
  private int waterlevel2;
  private int waterlevel3;

  /**
   * Outside and inside temperature from bytes 70 and 71. As signed bytes their raw values range
   * from -128 to 127, and this class applies no offset or scale.
   */
  private int outsidetemperature;
  private int insidetemperature;

  /**
   * These are the only two-byte fields: the start battery comes from bytes 72 and 73, and the back
   * battery from bytes 74 and 75. Each pair is converted by ByteUtil.byte2short and widened to
   * int.
   */
  private int startbatteryvoltage;
  private int backbatteryvoltage;

  /**
   * Air quality and light sensor readings from bytes 76 and 77, stored raw.
   */
  private int airqualitysensor;
  private int lightsensor;

  /**
   * Values from bytes 78 and 79, stored raw.
   */
  private int sleepmode;
  private int masterpower;

  /**
   * Values from bytes 80 to 83, stored raw with no check for particular values.
   */
  private int nightmode;
  private int lowvoltagealarm;
  private int masteroff;
  private int inverterlightstatus;

  /**
   * Six PWM close positions from the last six bytes, 84 to 89. Byte 89 is the highest index read,
   * which is why the content length must be exactly 90.
   */
  private int pwm1outputcloseposition;
  private int pwm2outputcloseposition;
  private int pwm3outputcloseposition;
  private int pwm4outputcloseposition;
  private int pwm5outputcloseposition;
  private int pwm6outputcloseposition;


  /**
   * Getters return the raw parsed value. On a new instance, before any accepted parse, they return
   * the int default 0, which cannot be told apart from a real zero reading without checking the
   * response status.
   */
  public int getPwm1outputstatus() { return pwm1outputstatus;  }
  public int getPwm2outputstatus() {
    return pwm2outputstatus;
  }
  public int getPwm3outputstatus() {
    return pwm3outputstatus;
  }
  public int getPwm4outputstatus() {
    return pwm4outputstatus;
  }
  public int getPwm5outputstatus() {
    return pwm5outputstatus;
  }
  public int getPwm6outputstatus() {
    return pwm6outputstatus;
  }

  public int getPwm1outputposition() {
    return pwm1outputposition;
  }
  public int getPwm2outputposition() {
    return pwm2outputposition;
  }
  public int getPwm3outputposition() {
    return pwm3outputposition;
  }
  public int getPwm4outputposition() {
    return pwm4outputposition;
  }
  public int getPwm5outputposition() {
    return pwm5outputposition;
  }
  public int getPwm6outputposition() {
    return pwm6outputposition;
  }

  public int getRelay1outputstatus() {
    return relay1outputstatus;
  }
  public int getRelay2outputstatus() {
    return relay2outputstatus;
  }
  public int getRelay3outputstatus() {
    return relay3outputstatus;
  }
  public int getRelay4outputstatus() {
    return relay4outputstatus;
  }
  public int getRelay5outputstatus() {
    return relay5outputstatus;
  }
  public int getRelay6outputstatus() {
    return relay6outputstatus;
  }
  public int getRelay7outputstatus() {
    return relay7outputstatus;
  }
  public int getRelay8outputstatus() {
    return relay8outputstatus;
  }
  public int getRelay9outputstatus() {
    return relay9outputstatus;
  }
  public int getRelay10outputstatus() {
    return relay10outputstatus;
  }
  public int getRelay11outputstatus() {
    return relay11outputstatus;
  }
  public int getRelay12outputstatus() {
    return relay12outputstatus;
  }
  public int getRelay13outputstatus() {
    return relay13outputstatus;
  }
  public int getRelay14outputstatus() {
    return relay14outputstatus;
  }
  public int getRelay15outputstatus() {
    return relay15outputstatus;
  }
  public int getRelay16outputstatus() {
    return relay16outputstatus;
  }

  public int getExpandrelay1outputstatus() {
    return expandrelay1outputstatus;
  }
  public int getExpandrelay2outputstatus() {
    return expandrelay2outputstatus;
  }
  public int getExpandrelay3outputstatus() {
    return expandrelay3outputstatus;
  }
  public int getExpandrelay4outputstatus() {
    return expandrelay4outputstatus;
  }
  public int getExpandrelay5outputstatus() {
    return expandrelay5outputstatus;
  }
  public int getExpandrelay6outputstatus() {
    return expandrelay6outputstatus;
  }
  public int getExpandrelay7outputstatus() {
    return expandrelay7outputstatus;
  }
  public int getExpandrelay8outputstatus() {
    return expandrelay8outputstatus;
  }
  public int getExpandrelay9outputstatus() {
    return expandrelay9outputstatus;
  }
  public int getExpandrelay10outputstatus() {
    return expandrelay10outputstatus;
  }
  public int getExpandrelay11outputstatus() {
    return expandrelay11outputstatus;
  }
  public int getExpandrelay12outputstatus() {
    return expandrelay12outputstatus;
  }
  public int getExpandrelay13outputstatus() {
    return expandrelay13outputstatus;
  }
  public int getExpandrelay14outputstatus() {
    return expandrelay14outputstatus;
  }
  public int getExpandrelay15outputstatus() {
    return expandrelay15outputstatus;
  }
  public int getExpandrelay16outputstatus() {
    return expandrelay16outputstatus;
  }
  public int getExpandrelay17outputstatus() {
    return expandrelay17outputstatus;
  }
  public int getExpandrelay18outputstatus() {
    return expandrelay18outputstatus;
  }
  public int getExpandrelay19outputstatus() {
    return expandrelay19outputstatus;
  }
  public int getExpandrelay20outputstatus() {
    return expandrelay20outputstatus;
  }
  public int getExpandrelay21outputstatus() {
    return expandrelay21outputstatus;
  }
  public int getExpandrelay22outputstatus() {
    return expandrelay22outputstatus;
  }
  public int getExpandrelay23outputstatus() {
    return expandrelay23outputstatus;
  }
  public int getExpandrelay24outputstatus() {
    return expandrelay24outputstatus;
  }
  public int getExpandrelay25outputstatus() {
    return expandrelay25outputstatus;
  }
  public int getExpandrelay26outputstatus() {
    return expandrelay26outputstatus;
  }
  public int getExpandrelay27outputstatus() {
    return expandrelay27outputstatus;
  }
  public int getExpandrelay28outputstatus() {
    return expandrelay28outputstatus;
  }
  public int getExpandrelay29outputstatus() {
    return expandrelay29outputstatus;
  }
  public int getExpandrelay30outputstatus() {
    return expandrelay30outputstatus;
  }
  public int getExpandrelay31outputstatus() {
    return expandrelay31outputstatus;
  }
  public int getExpandrelay32outputstatus() {
    return expandrelay32outputstatus;
  }

  public int getWaterlevel1() {
    return waterlevel1;
  }
  public int getWaterlevel2() {
    return waterlevel2;
  }
  public int getWaterlevel3() {
    return waterlevel3;
  }

  public int getOutsidetemperature() {
    return outsidetemperature;
  }
  public int getInsidetemperature() {
    return insidetemperature;
  }

  public int getStartbatteryvoltage() {
    return startbatteryvoltage;
  }
  public int getBackbatteryvoltage() {
    return backbatteryvoltage;
  }

  public int getAirqualitysensor() {
    return airqualitysensor;
  }
  public int getLightsensor() {
    return lightsensor;
  }

  public int getSleepmode() {
    return sleepmode;
  }
  public int getMasterpower() {
    return masterpower;
  }

  public int getNightmode() {
    return nightmode;
  }
  public int getLowvoltagealarm() {
    return lowvoltagealarm;
  }
  public int getMasteroff() {
    return masteroff;
  }
  public int getInverterlightstatus() {
    return inverterlightstatus;
  }

  public int getPwm1outputcloseposition() {
    return pwm1outputcloseposition;
  }
  public int getPwm2outputcloseposition() {
    return pwm2outputcloseposition;
  }
  public int getPwm3outputcloseposition() {
    return pwm3outputcloseposition;
  }
  public int getPwm4outputcloseposition() {
    return pwm4outputcloseposition;
  }
  public int getPwm5outputcloseposition() {
    return pwm5outputcloseposition;
  }
  public int getPwm6outputcloseposition() {
    return pwm6outputcloseposition;
  }

  /**
   * Creates an empty instance; all fields stay 0 until parseContentData accepts content.
   */
  public ResponseXCM16Status() {
  }

  /**
   * Overwrites a parsed PWM position. A later accepted parse replaces the value, while a rejected
   * parse leaves it in place.
   */
  public void setPwm1outputposition(int pwm1outputposition) {
    this.pwm1outputposition = pwm1outputposition;
  }
  public void setPwm4outputposition(int pwm4outputposition) {
    this.pwm4outputposition = pwm4outputposition;
  }
  public void setPwm5outputposition(int pwm5outputposition) {
    this.pwm5outputposition = pwm5outputposition;
  }
  public void setPwm6outputposition(int pwm6outputposition) {
    this.pwm6outputposition = pwm6outputposition;
  }

  /**
   * The same rule holds for relays 6, 7 and 8: a value set here lasts only until the next accepted
   * parse.
   */
  public void setRelay6outputstatus(int relay6outputstatus) {
    this.relay6outputstatus = relay6outputstatus;
  }
  public void setRelay7outputstatus(int relay7outputstatus) {
    this.relay7outputstatus = relay7outputstatus;
  }
  public void setRelay8outputstatus(int relay8outputstatus) {
    this.relay8outputstatus = relay8outputstatus;
  }


  // Only an accepted response (status 0x00) with 90 content bytes is parsed
  @Override
  protected void parseContentData(byte[] Content) {
    // The length check is exact, not a minimum, so 89 or 91 bytes are both rejected; this keeps
    // every fixed index up to 89 in range. A rejected array leaves all fields unchanged rather
    // than reset.
    if ((getResponseStatus() == 0x00) && (Content != null) && (Content.length==90) ) {
      // Bytes 0 to 6 are not read here. The payload starts at index 7, and each block below reads
      // the next run of bytes with no gaps.
      pwm1outputstatus = Content[7];
      pwm2outputstatus = Content[8];
      pwm3outputstatus = Content[9];
      pwm4outputstatus = Content[10];
      pwm5outputstatus = Content[11];
      pwm6outputstatus = Content[12];

      pwm1outputposition = Content[13];
      pwm2outputposition = Content[14];
      pwm3outputposition = Content[15];
      pwm4outputposition = Content[16];
      pwm5outputposition = Content[17];
      pwm6outputposition = Content[18];

      relay1outputstatus = Content[19];
      relay2outputstatus = Content[20];
      relay3outputstatus = Content[21];
      relay4outputstatus = Content[22];
      relay5outputstatus = Content[23];
      relay6outputstatus = Content[24];
      relay7outputstatus = Content[25];
      relay8outputstatus = Content[26];
      relay9outputstatus = Content[27];
      relay10outputstatus = Content[28];
      relay11outputstatus = Content[29];
      relay12outputstatus = Content[30];
      relay13outputstatus = Content[31];
      relay14outputstatus = Content[32];
      relay15outputstatus = Content[33];
      relay16outputstatus = Content[34];

      expandrelay1outputstatus = Content[35];
      expandrelay2outputstatus = Content[36];
      expandrelay3outputstatus = Content[37];
      expandrelay4outputstatus = Content[38];
      expandrelay5outputstatus = Content[39];
      expandrelay6outputstatus = Content[40];
      expandrelay7outputstatus = Content[41];
      expandrelay8outputstatus = Content[42];
      expandrelay9outputstatus = Content[43];
      expandrelay10outputstatus = Content[44];
      expandrelay11outputstatus = Content[45];
      expandrelay12outputstatus = Content[46];
      expandrelay13outputstatus = Content[47];
      expandrelay14outputstatus = Content[48];
      expandrelay15outputstatus = Content[49];
      expandrelay16outputstatus = Content[50];
      expandrelay17outputstatus = Content[51];
      expandrelay18outputstatus = Content[52];
      expandrelay19outputstatus = Content[53];
      expandrelay20outputstatus = Content[54];
      expandrelay21outputstatus = Content[55];
      expandrelay22outputstatus = Content[56];
      expandrelay23outputstatus = Content[57];
      expandrelay24outputstatus = Content[58];
      expandrelay25outputstatus = Content[59];
      expandrelay26outputstatus = Content[60];
      expandrelay27outputstatus = Content[61];
      expandrelay28outputstatus = Content[62];
      expandrelay29outputstatus = Content[63];
      expandrelay30outputstatus = Content[64];
      expandrelay31outputstatus = Content[65];
      expandrelay32outputstatus = Content[66];

      waterlevel1 = Content[67];
      waterlevel2 = Content[68];
      waterlevel3 = Content[69];

      outsidetemperature = Content[70];
      insidetemperature = Content[71];

      // Each voltage pair is copied into its own two-byte array, so ByteUtil.byte2short receives
      // exactly the bytes at offset 72 or 74. The byte order used to combine them is decided
      // inside that method.
      byte[] startVoltageBytes = new byte[2];
      System.arraycopy(Content, 72, startVoltageBytes, 0, 2);
      startbatteryvoltage = ByteUtil.byte2short(startVoltageBytes);
      byte[] backVoltageBytes = new byte[2];
      System.arraycopy(Content, 74, backVoltageBytes, 0, 2);
      // The back battery pair at 74 and 75 directly follows the start battery pair, so single-byte
      // fields resume at index 76.
      backbatteryvoltage = ByteUtil.byte2short(backVoltageBytes);

      airqualitysensor = Content[76];
      lightsensor = Content[77];

      sleepmode = Content[78];
      masterpower = Content[79];

      nightmode = Content[80];
      lowvoltagealarm = Content[81];
      masteroff = Content[82];
      inverterlightstatus = Content[83];

      // Close positions mirror the PWM position block at 13 to 18, one byte per output, with PWM n
      // at byte 83 + n; for example PWM 6 is at byte 89.
      pwm1outputcloseposition = Content[84];
      pwm2outputcloseposition = Content[85];
      pwm3outputcloseposition = Content[86];
      pwm4outputcloseposition = Content[87];
      pwm5outputcloseposition = Content[88];
      pwm6outputcloseposition = Content[89];
    }
  }
}
