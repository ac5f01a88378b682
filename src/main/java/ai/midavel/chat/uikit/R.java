package ai.midavel.chat.uikit;

public final class R {
  private R() {}
}
