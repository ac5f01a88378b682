package ai.midavel.chat.shared;

public final class R {
  private R() {}
}
