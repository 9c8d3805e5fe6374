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
}
