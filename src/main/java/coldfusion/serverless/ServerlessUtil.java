package coldfusion.serverless;

/**
 * The serverless (AWS Lambda) deployment.
 */
public class ServerlessUtil {

    /** Whether the server runs as a Lambda function. */
    public static boolean isLambdaEnv() {
        return System.getenv("AWS_LAMBDA_FUNCTION_NAME") != null;
    }
}
