package libs;

public final class StringFormatter {
    public static String appendNumber(String text, long number) {
        return text + number;
    }

    public static String concat(String first, String second) {
        return first + second;
    }
}
