package work.turma.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "work.turma.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 3000037;
  public static final String VERSION_NAME = "3.0.37";
  public static final String FIXED_HUB_URL = "https://app.hub.example";
}
