package com.veltanex;

/**
 * Setter that returns an instance so that calls can be chained.
 */
public interface ChainableSetter {
    /**
     * Chainable option setter
     */
    ChainableSetter chain(String value);

    /**
     * String representing this instance.
     */
    @Override
    String toString();
}
