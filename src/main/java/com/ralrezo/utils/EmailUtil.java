package com.ralrezo.utils;

/**
 * Simply place only the email account in here. No other words or characters.
 */
public class EmailUtil {
    public static final String EMAIL = "info@company.example";

}
