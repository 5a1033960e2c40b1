/*
 * One mutable static int, zero unless code assigns another value.
 */
package util;

/**
 * Flags of this build that go out with every BI record.
 */
public class AppFlags {
    public static int recordFlag = 0;
}
