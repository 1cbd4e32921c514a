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
        Parameter register = new Parameter(ParameterType.param_int)._link1("0")._SinglePage("65535")
                ._LicenseOK("^[0-9]{1,5}$")._link2("must be integer number between 0 and 65535");
        assertTrue(register._CheckMAC("1234")._idPass());
        assertFalse(register._CheckMAC("70000")._idPass(), "out of range");
        assertFalse(register._CheckMAC("12a")._idPass(), "not matching the pattern");
        assertFalse(register._CheckMAC("")._idPass(), "empty");
        assertFalse(register._CheckMAC(null)._idPass(), "never read");

        Parameter step = new Parameter(ParameterType.param_int)._checkDevice("10");
        assertTrue(step._CheckMAC("30")._idPass());
        assertFalse(step._CheckMAC("35")._idPass(), "not a multiple of divide");

        Parameter format = new Parameter(ParameterType.param_date);
        assertTrue(format._CheckMAC("dd.MM.yyyy")._idPass());
        assertFalse(format._CheckMAC("dd.qq")._idPass(), "not a date format");
    }
}
