package cy.hexor.furumi.ui.login;

public final class LoginViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  // Keeps a typed reference to LoginViewModel.
  static LoginViewModel keepFieldType;

  /**
   * Must equal LoginViewModel's qualified name, because this string is the map key.
   */
  public static String lazyClassKeyName =
      "cy.hexor.furumi.ui.login.LoginViewModel";
}
