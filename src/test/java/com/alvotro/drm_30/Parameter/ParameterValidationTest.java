package com.alvotro.drm_30.Parameter;

import com.alvotro.drm_30.Enums.ParameterType;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules Parameter._idPass() applies before a configuration is written (ParameterUtils refuses the write on false). */
class ParameterValidationTest {

    @Test
    void valueIsRefusedOutOfRangeOffPatternEmptyOrNotADivisor() {
        // a holding register value as the Modbus templates describe it
        Parameter register = new Parameter(ParameterType.param_int).setMin("0").setMax("65535")
                .setRegex("^[0-9]{1,5}$").setErrorMessage("must be integer number between 0 and 65535");
        assertTrue(register.setValue("1234").isValid());
        assertFalse(register.setValue("70000").isValid(), "out of range");
        assertFalse(register.setValue("12a").isValid(), "not matching the pattern");
        assertFalse(register.setValue("").isValid(), "empty");
        assertFalse(register.setValue(null).isValid(), "never read");

        Parameter step = new Parameter(ParameterType.param_int).setDivide("10");
        assertTrue(step.setValue("30").isValid());
        assertFalse(step.setValue("35").isValid(), "not a multiple of divide");

        Parameter format = new Parameter(ParameterType.param_date);
        assertTrue(format.setValue("dd.MM.yyyy").isValid());
        assertFalse(format.setValue("dd.qq").isValid(), "not a date format");
    }
}
