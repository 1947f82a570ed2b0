package live.telas.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int fundo = 0x7f020008;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_logo = 0x7f040006;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;
  }

  public static final class style {
    private style() {}

    public static int Telas = 0x7f0a0000;
  }
}
