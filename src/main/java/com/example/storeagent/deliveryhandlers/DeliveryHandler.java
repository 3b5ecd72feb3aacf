/*
 * Common contract for delivery handlers: one Delivery in, one HandlerResult out.
 */
package com.example.storeagent.deliveryhandlers;

import com.example.storeagent.models.Delivery;

@FunctionalInterface
public interface DeliveryHandler {
    HandlerResult execute(Delivery delivery);
}
