package cy.hexor.furumi.ui.profile;

public final class ProfileViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  // Keeps a typed reference to ProfileViewModel.
  static ProfileViewModel keepFieldType;

  /**
   * Must equal ProfileViewModel's qualified name, because this string is the map key.
   */
  public static String lazyClassKeyName =
      "cy.hexor.furumi.ui.profile.ProfileViewModel";
}
