package ai.midavel.chat.android;

public final class R {
  private R() {}

  public static final class style {
    private style() {}

    public static int Theme_MidavelChat = 2131755641;
  }

  public static final class xml {
    private xml() {}

    public static int midavel_attachment_file_paths = 2131886080;
  }
}
