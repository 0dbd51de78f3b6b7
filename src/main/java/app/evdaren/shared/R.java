package app.evdaren.shared;

public final class R {
  private R() {
  }
}
