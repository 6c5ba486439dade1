package unnamed;

/**
 * Text of the error and step codes that BleController reports.
 */
public final class ErrorCodes {
    public static String getMessage(int code) {
        switch (code) {
            case 1:
                return "disconnected by the app";
            case 2:
                return "device error";
            case 101:
                return "device is already bound";
            case 103:
                return "register failed";
            case 105:
                return "activate failed";
            case 107:
                return "pair failed";
            case 109:
                return "config failed";
            case 110:
                return "network error";
            case 111:
                return "config timeout";
            case 200:
                return "connect failed";
            case 201:
                return "services not found";
            case 203:
                return "notify failed";
            default:
                return "code " + code;
        }
    }
}
