// Stands in for com.alvotro.libs.alvotroHID.Enums.Status of the maker's MCP2200 HID driver (not published):
// the result of an operation on the chip.
package com.alvotro.libs.alvotroHID.Enums;

public enum Status {
    HID_OK,
    HID_ERROR
}
