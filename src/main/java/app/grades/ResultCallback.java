package app.grades;

/**
 * Receives the result of a dialog or a background operation.
 */
public interface ResultCallback
{
	void onResult(Object result);
}
