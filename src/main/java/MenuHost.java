/**
 * Callbacks an owner gives items: current page, page switching, selection reports.
 */
public interface MenuHost {
    Menu currentPage();
    void openPage(Menu page, boolean cached);
    void selectItem(Item item);
}
