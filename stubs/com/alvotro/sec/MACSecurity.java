// Stands in for com.alvotro.sec.MACSecurity, the maker's licence check of network devices by MAC address (not
// published): it answers as an unreachable licence server does, always NO_DB_CONNECTION, so the check stays in force.
package com.alvotro.sec;

import com.alvotro.sec.utils.IdStatus;

public class MACSecurity {

    public IdStatus CanWeUseIt(String macAddress, boolean online) {
        return IdStatus.NO_DB_CONNECTION;
    }
}
