// Stands in for com.alvotro.libs.alvotroHID.Enums.Libraries of the maker's MCP2200 HID driver (not published):
// the HID libraries the driver can work through. The stand-in has one: the in-memory chip, whose library
// object is HidLibraries.InMemory (Security7/OfflineDocument.java takes the setting's default from that class name).
package com.alvotro.libs.alvotroHID.Enums;

public enum Libraries {
    InMemory
}
