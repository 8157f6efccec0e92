/*
 * Declares the one method that injects a FurumiApplication; SingletonC implements it.
 */
package cy.hexor.furumi;

public interface FurumiApplication_GeneratedInjector {
  void injectFurumiApplication(FurumiApplication furumiApplication);
}
