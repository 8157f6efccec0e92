/*
 * Declares an empty final class with no fields or methods.
 */
package cy.hexor.furumi;

public final class FurumiApplication_ComponentTreeDeps {
}
