// Stands in for com.alvotro.sec.utils.IdStatus of the maker's device licence check (not published):
// the licence server's answers that the callers name. The stand-in checks only ever answer NO_DB_CONNECTION.
package com.alvotro.sec.utils;

public enum IdStatus {
    OURS_LASER_OK,
    OURS_ALREADY_HERE,
    OURS_FIRST_TIME,
    NOT_OURS,
    NO_DB_CONNECTION
}
