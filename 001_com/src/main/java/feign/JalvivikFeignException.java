package feign;

/**
 * Thrown by JalvivikSpringDecoder, with the remote bizCode carried in the status field.
 */
public class JalvivikFeignException extends FeignException {
    protected JalvivikFeignException(int status, String message, Throwable cause) {
        super(status, message, cause);
    }
    public JalvivikFeignException(int status, String message) {
        super(status, message);
    }
}
