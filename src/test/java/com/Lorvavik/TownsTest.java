/*
 * Checks the town overlay against known places: London's bearing and distance from Paris, which
 * towns a distance range keeps, the label texture upload, merging of close towns, and the larger
 * town list. Most tests place a Rig at Paris, change a setting on its state S, then force Towns to
 * recompute and run frames before reading the town tables. Find reads CompressedTownTable_Precalc,
 * the list kept before merging.
 */
package com.Lorvavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TownsTest {

	/**
	 * Linear search by exact name, giving null when no kept town has it; the for-each throws if
	 * the table itself is null, so it is only used where at least one town is kept.
	 */
	static Towns.TownClass Find(Towns T, String Name) {
		for (Towns.TownClass Town : T.CompressedTownTable_Precalc) {
			if (Town.Name.equals(Name)) return Town;
		}
		return null;
	}

	/**
	 * Marking the towns stale alone changes nothing visible, so frames are run afterwards to let
	 * the recompute take effect.
	 */
	static void Recompute(Rig Run, int Frames) {
		Run.S.T.ForceRecompute();
		Run.Frames(Frames);
	}

	@Test
	public void LondonFromParisAtItsBearingAndDistanceInEachUnit() {
		Rig Run = new Rig();
		Run.Locate(48.86, 2.35);
		// 344 km is about 214 miles and 186 nautical miles, so units 0, 1 and 2 are read as those.
		float[] Expected = {344, 214, 186};
		for (int Units = 0; Units < 3; Units++) {
			Run.S.DistanceUnits = Units;
			Recompute(Run, 1);
			Towns.TownClass London = Find(Run.S.T, "London");
			// 939 of 1024 steps per turn is about 330°, London's bearing from Paris.
			assertEquals(939, London.Angle, 3);
			assertEquals(Expected[Units], London.Distance, 3);
		}
	}

	@Test
	public void TheRangeLeavesOutTownsBeyondIt() {
		Rig Run = new Rig();
		Run.Locate(48.86, 2.35);
		// Within 50 km of Paris: Paris alone.
		Run.S.DistanceMax = 2;
		Recompute(Run, 1);
		assertNotNull(Find(Run.S.T, "Paris"));
		assertNull(Find(Run.S.T, "London"));
		// From 5 to 50 km: none, and a frame draws none.
		Run.S.DistanceMin = 1;
		Recompute(Run, 1);
		assertNull(Run.S.T.CompressedTownTable_Precalc);
		assertEquals(0, Run.S.T.CompressedTownTableNumber);
		// From 500 to 5000 km: Berlin (878 km), not London (344 km).
		Run.S.DistanceMin = 3;
		Run.S.DistanceMax = 4;
		Recompute(Run, 1);
		assertNotNull(Find(Run.S.T, "Berlin"));
		assertNull(Find(Run.S.T, "London"));
	}

	@Test
	public void AKeptTownsLabelIsUploadedToItsSlotAndDrawnAtItsBearing() {
		Rig Run = new Rig();
		Run.Locate(48.86, 2.35);
		Run.FaceTrue(0, 300);
		Towns.TownClass London = Find(Run.S.T, "London");
		boolean Uploaded = false;
		for (Object[] Call : Run.Named("glTexSubImage2D")) {
			// Entries sit one past GL's argument order, so 4 is yoffset, 5 and 6 width and height,
			// and 9 the pixels; a slot n starts at row n × 12.
			if ((int) Call[5] == 256 && (int) Call[6] == 12 && (int) Call[4] == London.AllocatedPlace * 12) {
				ByteBuffer Pixels = (ByteBuffer) Call[9];
				// GL reads width × height × 4 bytes from the buffer's position.
				int Inked = 0, From = Pixels.position();
				if (Pixels.remaining() >= 256 * 12 * 4)
					for (int i = 3; i < 256 * 12 * 4; i += 4) if (Pixels.get(From + i) != 0) Inked++;
				Uploaded = Inked > 50;
			}
		}
		assertTrue(Uploaded);
		// Paris, at bearing 0, is drawn first; London, at 330°, 30° to the left of true north.
		assertEquals(-30, Rig.Across(Run.Labels().get(1)), 1.5);
	}

	@Test
	public void SetInfoKeepsTheMoreImportantOfCloseTowns() {
		Stab S = new Stab();
		Towns T = S.T = new Towns(S);
		// 100 and 104 fall close enough to collide, and 9 beats 5, so 104 stays; 300 is far from
		// both.
		int[][] AngleImportance = {{100, 5}, {104, 9}, {300, 1}};
		T.CompressedTownTable_Precalc = new Towns.TownClass[3];
		for (int i = 0; i < 3; i++) {
			T.CompressedTownTable_Precalc[i] = T.new TownClass();
			T.CompressedTownTable_Precalc[i].Angle = AngleImportance[i][0];
			T.CompressedTownTable_Precalc[i].Importance = AngleImportance[i][1];
		}
		T.CompressedTownTable = new Towns.TownClass[3];
		T.isComputed = true;
		// 8 bearing steps apart.
		T.SetInfo(1);
		assertEquals(2, T.CompressedTownTableNumber);
		assertEquals(104, T.CompressedTownTable[0].Angle);
		assertEquals(300, T.CompressedTownTable[1].Angle);
	}

	@Test
	public void TheBigListHoldsMoreTownsNearAPlace() {
		Rig Run = new Rig();
		Run.Locate(48.86, 2.35);
		Run.Frames(1);
		// Taken after one frame on the small list, then compared once the big list has had two
		// frames.
		int Small = Run.S.T.CompressedTownTable_Precalc.length;
		Run.S.UseBigDataTown = true;
		Recompute(Run, 2);
		assertTrue(Run.S.T.CompressedTownTable_Precalc.length > Small);
	}
}
