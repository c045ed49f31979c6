package app.compat.legacy;

import app.compat.api.CompatImpl;

public class LegacyCompatImpl implements CompatImpl {
}
