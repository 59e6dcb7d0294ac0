/*
 * The three gender values, including UNKNOWN.
 */
package cylelor.model.common;

public enum Gender {
    FEMALE, MALE, UNKNOWN
}
