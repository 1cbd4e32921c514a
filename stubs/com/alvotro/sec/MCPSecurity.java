// Stands in for com.alvotro.sec.MCPSecurity, the maker's licence check of MCP2200 devices (not published):
// it answers as an unreachable licence server does, always NO_DB_CONNECTION, so the licence check stays in force.
package com.alvotro.sec;

import com.alvotro.libs.alvotroHID.Devices.hidDevMCP2200;
import com.alvotro.sec.utils.IdStatus;

public class MCPSecurity {

    public MCPSecurity(hidDevMCP2200 device) {
    }

    public IdStatus CanWeUseIt(String serialNumber, boolean online) {
        return IdStatus.NO_DB_CONNECTION;
    }
}
