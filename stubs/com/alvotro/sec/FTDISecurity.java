// Stands in for com.alvotro.sec.FTDISecurity, the maker's licence check of FTDI devices (not published):
// it answers as an unreachable licence server does, always NO_DB_CONNECTION, so the licence check stays in force.
package com.alvotro.sec;

import com.alvotro.sec.utils.IdStatus;
import com.ftdi.FTDevice;

public class FTDISecurity {

    public FTDISecurity(FTDevice device) {
    }

    public IdStatus CanWeUseIt(String serialNumber, boolean online) {
        return IdStatus.NO_DB_CONNECTION;
    }
}
