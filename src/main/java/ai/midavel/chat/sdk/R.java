package ai.midavel.chat.sdk;

public final class R {
  private R() {}
}
