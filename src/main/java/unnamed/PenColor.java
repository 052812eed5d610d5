package unnamed;

/** The board's pens (object kinds 1 to 6), whose text is their colour as the web protocol writes it. */
public enum PenColor implements PenStyle
{
	BLACK, RED, GREEN, BLUE, YELLOW, TELEPOINTER;

	@Override
	public String toString()
	{
		return BoardColors.colorHex(ordinal() + 1);
	}
}
