/*
 * Unlike marshal, unmarshal may fail and reports that with a checked exception.
 */
package com.solviren.android.commoncore.marshalling;

/**
 * Converts a representation of type I back into a value of type O.
 */
public interface Unmarshaller<I, O> {

    O unmarshal(I data) throws UnmarshallingException;
}
