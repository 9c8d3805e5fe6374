package com.draverel.RMU1ERconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class ParameterBlockTest {

    @Test
    public void composeParseAndFcsRules() {
        MBP_STRUCTS.T_PARAM_PARAMETERS edited = new MBP_STRUCTS.T_PARAM_PARAMETERS();
        edited.slot[1].highLimit = 12.25f;
        edited.apnName[0] = 'x';
        ByteBuffer block = edited.compose();
        assertEquals(MBP_STRUCTS.T_PARAM_PARAMETERS.size, block.limit());

        // the block ends in its FCS16: the whole block checks good, one changed byte does not
        block.position(block.limit());
        assertTrue(FCS16.fcs16_Verify(block));
        block.put(100, (byte) (block.get(100) ^ 1));
        assertFalse(FCS16.fcs16_Verify(block));
        block.put(100, (byte) (block.get(100) ^ 1));

        block.position(0);
        MBP_STRUCTS.T_PARAM_PARAMETERS parsed = new MBP_STRUCTS.T_PARAM_PARAMETERS(block.order(ByteOrder.LITTLE_ENDIAN));
        assertEquals(MBP_STRUCTS.T_PARAM_PARAMETERS.size, block.position());
        assertEquals(0, parsed.compareTo(edited));
        assertEquals(12.25f, parsed.slot[1].highLimit, 0f);

        // every field edited on a screen counts as a difference
        MBP_STRUCTS.T_PARAM_PARAMETERS thinner = new MBP_STRUCTS.T_PARAM_PARAMETERS(edited);
        thinner.erProbeThicknessMil = 10f;
        assertEquals(1, edited.compareTo(thinner));
        parsed.erProbeUsefulThickness = 1f;
        parsed.maxExceptionReports = 2;
        assertEquals(2, parsed.compareTo(edited));
        assertEquals(1, edited.compareTo(null));
    }

    @Test
    public void manufacturingBlocksAndFaultHistoriesCountTheirDifferences() {
        MBP_STRUCTS.T_PARAM_MFGDATA factory = new MBP_STRUCTS.T_PARAM_MFGDATA();
        // the default ER calibration tables hold a row per range
        assertEquals(1.0032067f, factory.chanERCal[1].scaleFactor[7], 0f);
        assertEquals(1, factory.chanERCal[0].acFloorCal[1][7]);

        MBP_STRUCTS.T_PARAM_MFGDATA copy = new MBP_STRUCTS.T_PARAM_MFGDATA(factory);
        assertEquals(0, copy.compareTo(factory));
        copy.chanPSACCal.scaleFactor = 0.5f;
        copy.chanERCal[1].zeroCal[0][3] = 9;
        copy.calDate = 20261218;
        assertEquals(0.0005195121f, factory.chanPSACCal.scaleFactor, 0f);
        assertEquals(0, factory.chanERCal[1].zeroCal[0][3]);
        assertEquals(3, copy.compareTo(factory));

        MBP_STRUCTS.T_FAULT_HISTORY history = new MBP_STRUCTS.T_FAULT_HISTORY();
        MBP_STRUCTS.T_FAULT_HISTORY later = new MBP_STRUCTS.T_FAULT_HISTORY();
        assertEquals(0, history.compareTo(later));
        later.faultCode[2] = MBP_STRUCTS.FAULT_GPS_INIT;
        assertEquals(1, history.compareTo(later));
    }
}
