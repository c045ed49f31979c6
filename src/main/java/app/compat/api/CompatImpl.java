package app.compat.api;

public interface CompatImpl {
}
