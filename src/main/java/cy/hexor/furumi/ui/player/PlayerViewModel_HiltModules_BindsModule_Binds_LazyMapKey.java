package cy.hexor.furumi.ui.player;

public final class PlayerViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  // Keeps a typed reference to PlayerViewModel.
  static PlayerViewModel keepFieldType;

  /**
   * Must equal PlayerViewModel's qualified name, because this string is the map key.
   */
  public static String lazyClassKeyName =
      "cy.hexor.furumi.ui.player.PlayerViewModel";
}
