package app.compat.modern;

import app.compat.api.CompatImpl;

public class ModernCompatImpl implements CompatImpl {
}
