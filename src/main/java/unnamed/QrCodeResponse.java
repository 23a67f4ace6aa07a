package unnamed;

/**
 * Answer type of AppServerApiInterface; nothing in the app reads one.
 */
public class QrCodeResponse {
}
