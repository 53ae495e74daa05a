package com.oppo.wearable.oclick2.util;

/**
 * This class defines most iClick command classes.
 */
public class CommandConstants {
    /** Invalid command */
    public final static byte CMD_CLASS_INVALID = 0x00;
    
    /** Call Command Class */
    public final static byte CMD_CLASS_CALL = 0x01;
    
    /* Command Value - Call*/
     // Data value of incoming call alert for call command
    public static final byte CALL_CMD_SET_INCOMING = 0x01;
    
     // Data value of missed call alert for call command
    public static final byte CALL_CMD_SET_MISSED = 0x02;
    
     // Data value of read all alerts for call command
    public static final byte CALL_CMD_SET_READ = 0x03;
    
    /** Message Command Class: FC02 */
    public final static byte CMD_CLASS_MSG = 0x02;
    
    /* Command Data=SubType - Message*/
     // Data value of set unread message alert for message command
    public static final byte MSG_CMD_SET_UNREAD = 0x01;
    
     // Data value of set read message alert for message command
    public static final byte MSG_CMD_SET_READ = 0x02;
    
    /** Led Command Class: FC03 */
    public final static byte CMD_CLASS_LED = 0x03;
    
    /* Command Data value - led*/
     // Data value of set led on/off for led command
    public static final byte LED_CMD_ON = 0x01; // led on
    /**
     * LED command data values for on, flash and off.
     */
    public static final byte LED_CMD_FLASH = 0X02; //led flash
    public static final byte LED_CMD_OFF = 0x03; //led off
    
     // Data value of set led color for led command
    public static final byte LED_COLOR_WHITE = 0x01; // white led
    /**
     * The color values are single bits (1, 2, 4, 8).
     */
    public static final byte LED_COLOR_RED = 0x02; // red led
    public static final byte LED_COLOR_GREEN = 0x04; // green led
    public static final byte LED_COLOR_BLUE = 0x08; // blue led
    

    
    /** Buzzer Command Class: FC04 */
    public final static byte CMD_CLASS_BUZZER = 0x04;
    
    /** Key Command Class: FC05 */
    public final static byte CMD_CLASS_KEY = 0x05;

    /* Command Data value - key*/
     // Data value of get key state for key command
    public static final byte KEY_CMD_GET_STATE = 0x01; // get key state
    
    /** ADV Command Class: FC06 */
    public final static byte CMD_CLASS_ADV = 0x06;
    
    /** Connect Command Class: FC07 */
    public final static byte CMD_CLASS_CONN = 0x07;
    
    /* connect command data value*/
    public static final byte CONN_CMD_GET_PAR = 0X01;
    /**
     * Connect parameter get and set values, used as the command subtype.
     */
    public static final byte CONN_CMD_SET_PAR = 0X02;

    
    /** LinkLose Command Class: FC08 */
    public final static byte CMD_CLASS_LINKLOSE = 0x08;
    
    /* Command Data value - link lose*/
    /** Get link lose alert level for link lose command
     * @hide*/
    public static final byte LINKLOSE_CMD_GET_ALERT_LEVEL = 0x01; // get link lose alert level
    
     // Set link lose alert level for link lose command
    public static final byte LINKLOSE_CMD_SET_ALERT_LEVEL = 0x02; // set link lose alert level
    
     // Data value of link lose alert on for link lose command
    public static final byte LINKLOSE_DATA_ALERT_ON = 0x01; // link lose, alert on
    
     // Data value of link lose alert off for link lose command
    public static final byte LINKLOSE_DATA_ALERT_OFF = 0x00; // link lose, alert off

    
    /** PathLose Command Class: FC09 */
    public final static byte CMD_CLASS_PATHLOSE = 0x09;
    
    /** Tx Power Command Class: FC0A */
    public final static byte CMD_CLASS_TX_POWER = 0x0A;
    
    /* Command Data value - tx power*/
     // Data value of get tx power for tx power command
    public static final byte TX_POWER_CMD_GET = 0x01; // get tx power
    
     // Data value of set tx power for tx power command
    public static final byte TX_POWER_CMD_SET = 0x02; // set tx power

    
    /** Rssi Command Class: FC0B */
    public final static byte CMD_CLASS_RSSI = 0x0B;
    
    /* Command Data value - Rssi*/
     // Data value for get read rssi for rssi command
    public static final byte RSSI_CMD_READ_RATE_GET = 0x01; // get read rssi
    
     // Set read rssi rate for rssi command
    public static final byte RSSI_CMD_READ_RATE_SET = 0x02; // set read rssi"s frequency
    /**
     * Rssi subtypes: 0x01 and 0x02 get and set the read rate, 0x03 gets the rssi value.
     */
    public static final byte RSSI_CMD_GET = 0x03; // get rssi 
    
    /** Software Version Command Class: FC0C */
    public final static byte CMD_CLASS_SOFTWARE_VER = 0x0C;
    
    /* Command Data value - Software Version*/
    public static final byte SOFTWARE_VER_CMD_GET = 0x01; // get software version
    
    /** Find Me Command Class: FC0D */
    public final static byte CMD_CLASS_FINDME = 0x0D;
    
    /** Number of bytes contained in ACL data package*/
    public final static int PACKAGE_SIZE_MAX = 20;
    
    
}
