package com.mivorio.dev674080.app1023586;

/**
 * The data a card hands to its click listener (a binding variable of the item bindings).
 */
public class ItemData {
}
