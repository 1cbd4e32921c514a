// Stands in for the library class of the maker's MCP2200 HID driver (not published) that
// hidDevMCP2200.getLibrary() returns: its simple name is the Libraries constant (here the in-memory chip).
package HidLibraries;

public class InMemory {
}
