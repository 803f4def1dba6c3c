/*
 * Defines the plain CAN frame holder. A new frame has an 8-byte zeroed buffer, Len 8, RTR off and
 * ID 0, while isStandard and TimeStamp keep Java's defaults of false and 0.
 */
package com.landeza.canbusanalyzer;

public class CCanBusInterfaceCustom
{
    public static class CCanFrame
    {
        public byte[] Data;
        public int Len;
        public boolean RTR;
        public boolean isStandard;
        public int ID;
        public int TimeStamp;

        public CCanFrame()
        {
            Data = new byte[8];
            Len = 8;
            RTR = false;
            ID = 0;
        }
    }
}
