import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReaderTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Phone.start();
	}

	@Test
	public void a1_startShowsSplashThenFirstPage() throws Exception
	{
		// the splash is framed; the page is not
		assertEquals(0, Phone.firstRow[Phone.firstRow.length / 2] & 0xffffff);
		assertEquals(0, Displayable1.task);
		assertEquals(0, Displayable1.pageStart);
		assertTrue(Displayable1.pageEnd > 100);
		assertTrue(Phone.darkPixels(0, 0, Displayable1.screenWidth, Displayable1.screenHeight / 2) > 500);
	}

	@Test
	public void a2_pagesTurnForwardAndBack() throws Exception
	{
		int end1 = Displayable1.pageEnd;
		Phone.press(Phone.DOWN);
		assertEquals(end1, Displayable1.pageStart);
		int end2 = Displayable1.pageEnd;
		Phone.press(Phone.DOWN);
		assertEquals(end2, Displayable1.pageStart);
		Phone.press(Phone.UP);
		assertEquals(end1, Displayable1.pageStart);
		assertEquals(end2, Displayable1.pageEnd);
		Phone.press(Phone.UP);
		assertEquals(0, Displayable1.pageStart);
		assertEquals(end1, Displayable1.pageEnd);
	}
}
