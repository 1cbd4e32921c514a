// Stands in for com.dalsemi.onewire.adapter.OneWireIOException of the 1-Wire API for Java (not on Maven Central):
// a communication failure on the 1-Wire bus.
package com.dalsemi.onewire.adapter;

import com.dalsemi.onewire.OneWireException;

public class OneWireIOException extends OneWireException {
    public OneWireIOException(String message) {
        super(message);
    }
}
