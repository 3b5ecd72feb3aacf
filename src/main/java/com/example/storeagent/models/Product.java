package com.example.storeagent.models;

/**
 * A store product as listed by the backend. price is in store credits.
 */
public record Product(String id, String name, String description, String category, String material, int price, String type) {
}
