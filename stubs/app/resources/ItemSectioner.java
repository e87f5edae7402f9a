// Stand-in for MaterialScrollBar's INameableAdapter (not served), under the name the code
// imports: a list adapter that names the section (its first letter) of each row for the
// scroll bar's indicator.
package app.resources;

public interface ItemSectioner {

    Character getSectionChar(int position);
}
