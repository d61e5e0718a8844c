/*
 * Tests ClassMemberReader and Unpick against the compiled Fixture class. The tests cover the
 * member listing, the rewriting of draw's literal argument into a RED field read once a group and
 * a target method are loaded, and the definition index that validation reports. JUnit creates a
 * new instance for each test, so the fixture bytes are read and Unpick is built afresh every time.
 */
package prilanex;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;

import prilanex.ClassMemberReader.ClassMember;
import prilanex.ClassMemberReader.MemberKind;

public class UnpickTest
{
	/**
	 * Declares the int group color, holding Fixture.RED and scoped to package prilanex.
	 */
	static final String GROUP = "unpick v4\ngroup int color\n\t@scope package prilanex\n\tprilanex.Fixture.RED";
	/**
	 * Binds parameter 0 of paint(I)V to group color, so int values passed there are looked up in
	 * that group.
	 */
	static final String TARGET = "unpick v4\ntarget_method prilanex.Fixture paint (I)V\n\tparam 0 color";

	final byte[] fixture = Fixture.class.getResourceAsStream("Fixture.class").readAllBytes();
	/**
	 * The lookup serves only Fixture's bytes, keyed by internal name, and gives null for any other
	 * class.
	 */
	final Unpick unpick = new Unpick(name -> name.equals("prilanex/Fixture") ? fixture : null);

	/**
	 * Declared only so that the field initializer's readAllBytes may throw its checked
	 * IOException.
	 */
	public UnpickTest() throws Exception
	{
	}

	@Test
	public void readsMembers()
	{
		// containsAll leaves room for other members such as draw; the constructor is expected to
		// carry the parameter name color, while paint carries none.
		Assert.assertTrue(ClassMemberReader.read(fixture).containsAll(List.of(
			new ClassMember(MemberKind.FIELD, "RED", "I", true, List.of()),
			new ClassMember(MemberKind.METHOD, "<init>", "(I)V", false, List.of("color")),
			new ClassMember(MemberKind.METHOD, "paint", "(I)V", true, List.of()))));
	}

	@Test
	public void uninlinesGroupedConstants() throws Exception
	{
		// Applying before any definitions are loaded is expected to fail.
		Assert.assertThrows(IllegalStateException.class, () -> unpick.apply(fixture));
		unpick.loadDefinitions(new String[] {GROUP, TARGET});
		ClassNode node = new ClassNode();
		new ClassReader(unpick.apply(fixture)).accept(node, 0);
		// paint(1) should become a read of RED, while 7 matches no group value and stays a
		// literal, so the concatenated field names are exactly RED.
		String constants = "";
		for (AbstractInsnNode insn : node.methods.stream().filter(method -> method.name.equals("draw")).findFirst().get().instructions)
			constants += insn instanceof FieldInsnNode field ? field.name : "";
		Assert.assertEquals("RED", constants);
	}

	@Test
	public void validatesDefinitions() throws Exception
	{
		Assert.assertNull(unpick.validateDefinitions(new String[] {GROUP, TARGET}, name -> true));
		// Rejecting every name is expected to give index -1 rather than the position of one
		// definition.
		Assert.assertEquals(-1, unpick.validateDefinitions(new String[] {GROUP, TARGET}, name -> false).definitionIndex());
		// TARGET alone uses group color without declaring it, so the first definition is blamed.
		Assert.assertEquals(0, unpick.validateDefinitions(new String[] {TARGET}, name -> true).definitionIndex());
		// Index 1 points at the second text, which holds only the header unpick v4x.
		Assert.assertEquals(1, unpick.validateDefinitions(new String[] {GROUP, "unpick v4x"}, name -> true).definitionIndex());
	}
}
