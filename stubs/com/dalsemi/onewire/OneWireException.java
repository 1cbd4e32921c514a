// Stands in for com.dalsemi.onewire.OneWireException of the 1-Wire API for Java (not on Maven Central):
// a 1-Wire failure (also an unknown adapter name).
package com.dalsemi.onewire;

public class OneWireException extends Exception {
    public OneWireException(String message) {
        super(message);
    }
}
